package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.content.Context
import android.content.DialogInterface
import android.text.SpannableString
import android.text.util.Linkify
import android.util.Range
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import dalrira.util.NativeUtil
import dalrira.util.RRef

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.LinkedList
import java.util.concurrent.Callable

import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuPreference
import jp.co.galmemex.bizsd.v1.R

@Deprecated(message = "廃止予定")
private fun SideMenuPreference.setOnPreferenceClickListener(licTextReader: Callable<String>) {
    setOnPreferenceClickListener {
        showLicenseText(this, licTextReader)
        true
    }
}

internal fun showLicenseText(
    preference: SideMenuPreference,
    licTextReader: Callable<String>
) {
    val licTextBuilder = try {
        // A failing reader shows an empty dialog instead of propagating the exception.
        SpannableString(licTextReader.call())
    } catch (unused: Exception) {
        SpannableString("")
    }
    Linkify.addLinks(licTextBuilder, Linkify.WEB_URLS)
    val builder =
        AlertDialog.Builder(preference.context)
    builder.setCancelable(false)
    builder.setTitle(preference.context.getString(R.string.menu_license))
    builder.setMessage(licTextBuilder)
    builder.setIcon(android.R.drawable.ic_dialog_info)
    builder.setPositiveButton(
        android.R.string.ok
    ) { dialog: DialogInterface, which: Int -> dialog.cancel() }
    builder.create().show()
}

internal fun showEULAText(
    preference: SideMenuPreference,
    licTextReader: Callable<String>
) {
    val licText = WebView(preference.context)
    licText.webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // Returning true for every request keeps link taps from navigating away from the
            // license page inside the dialog.
            return true
        }
    }
    val webSettings = licText.settings
    webSettings.allowFileAccess = false
    webSettings.mixedContentMode = 1
    webSettings.javaScriptEnabled = false
    // Cookies are turned off while the dialog is shown and restored when it is closed
    val is_accept = CookieManager.getInstance().acceptCookie()
    CookieManager.getInstance().setAcceptCookie(false)
    licText.loadData(licTextReader.call(), "text/html", "UTF-8")
    val layout = LinearLayout(preference.context)
    layout.addView(licText)
    val builder =
        AlertDialog.Builder(preference.context)
    builder.setCancelable(false)
    builder.setTitle("End User License Agreement")
    builder.setIcon(android.R.drawable.ic_dialog_info)
    builder.setView(layout)
    builder.setPositiveButton(
        android.R.string.ok
    ) { dialog: DialogInterface, which: Int ->
        CookieManager.getInstance().setAcceptCookie(is_accept)
        dialog.cancel()
    }
    builder.create().show()
}

internal fun createLicenseTextReaderFromMetadata(
    context: Context,
    range: Range<Int>
): Callable<String> {
    return Callable {
        var read: ByteArray
        var raw = ""
        // Equal bounds mean a zero-length entry, which yields "" without opening the resource.
        if (range.upper != range.lower) {
            try {
                val inputStream: InputStream =
                    context.resources.openRawResource(R.raw.third_party_licenses)
                inputStream.use { f ->
                    f.skip(range.lower.toLong())
                    // The byte count is upper minus lower, so Range(120, 155) reads 35 bytes.
                    read = ByteArray(range.upper - range.lower)
                    f.read(read)
                    raw = String(read, StandardCharsets.UTF_8)
                }
            } catch (unused: IOException) {
            }
        }
        raw
    }
}

internal fun createLicenseTextReaderFromResource(context: Context, path: String): Callable<String> {
    return Callable {
        // A null result from getAssetData gives an empty string.
        val licText: ByteArray = NativeUtil.getAssetData(context, path, RRef()) ?: return@Callable ""
        String(licText, StandardCharsets.UTF_8)
    }
}

// Each metadata line has the form "<offset>:<length> <name>"
internal fun parseThirdPartyLicenseMetadata(context: Context): List<Pair<String, Range<Int>>> {
    val out: MutableList<Pair<String, Range<Int>>> =
        LinkedList()
    try {
        BufferedReader(
            InputStreamReader(context.resources.openRawResource(R.raw.third_party_license_metadata))
        ).use { reader ->
            while (true) {
                val line = reader.readLine()
                // A blank line ends parsing, so entries after it are never read.
                if (line == null || line.isEmpty()) {
                    break
                }
                val i = line.indexOf(':')
                if (i != -1) {
                    // Only the first separator after the colon ends the length, so the name may
                    // itself contain spaces.
                    val i2 = line.indexOf(32.toChar(), i + 1)
                    if (i2 != -1) {
                        // For "120:35 Foo Lib", start is 120, length is 35 and name is "Foo Lib",
                        // giving Range(120, 155).
                        val start = line.substring(0, i).toInt()
                        val length = line.substring(i + 1, i2).toInt()
                        val name = line.substring(i2 + 1)
                        // Lines with nothing after the separator are skipped.
                        if (name.isEmpty()) {
                            continue
                        }
                        out.add(
                            Pair(
                                name,
                                Range(start, start + length)
                            )
                        )
                    }
                }
            }
        }
    } catch (unused: IOException) {
    }
    // If reading fails partway, the entries parsed so far are still returned.
    return out
}
