/*
 * Builds the version-information side menu as a preference screen, where one fragment method lays
 * out categories of read-only rows for app, engine, license, system, Google Play services and
 * display details, and a few rows navigate or open dialogs. License text is passed around as
 * Callable readers that load from a named asset through a native helper, or from a byte range of a
 * raw resource whose offsets come from the metadata parser. A reader is invoked only when its
 * dialog is shown. showEULAText renders the text as HTML in a WebView with link navigation blocked
 * and cookie acceptance switched off until OK is pressed, while showLicenseText shows plain
 * linkified text.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.util.concurrent.Callable

import jp.co.galmemex.bizsd.interop.BIZExecuteEngineContainerInterop
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.util.ProductFlavor
import jp.co.galmemex.bizsd.v1.R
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
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuPreference

class VersionInfoMenuFragment : AbstractSideMenuFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        screen {
            // These values and the device ID are read once, when the screen is built, so the
            // summaries are a snapshot and are not refreshed while the menu stays open.
            val packageVersion = BIZExecuteEngineContainerInterop.getPackageVersionName()
            val ceVersion = BIZExecuteEngineContainerInterop.getCrsEngineVersionName()
            val ceApiVersion = BIZExecuteEngineContainerInterop.getCrsApiVersion()
            val appVersionCode = BIZExecuteEngineContainerInterop.getPackageVersionCode()
            val deviceID = mainActivity.execContainer.ctx.getDeviceID()

            category(getString(R.string.menu_menu)) {
                preference(getString(R.string.menu_back)) {
                    // Back switches the drawer to its root menu instead of leaving this fragment
                    // some other way.
                    onClick { drawerController.switchToRootMenu() }
                }
            }

            category(getString(R.string.menu_version)) {
                preference(getString(R.string.app_name_full)) {
                    summary = packageVersion
                }
                preference("CRS Engine") {
                    summary = ceVersion
                }
                preference("API Version") {
                    summary = ceApiVersion.toString()
                }
                preference("Private Version") {
                    summary = appVersionCode.toString()
                }
                preference("Data Model") {
                    // 64-bit ABIs are checked first, so a device listing both 64- and 32-bit ABIs
                    // reports "64bit"; "(unknown)" appears only when both arrays are empty.
                    val datamodel = when {
                        Build.SUPPORTED_64_BIT_ABIS.isNotEmpty() -> "64bit"
                        Build.SUPPORTED_32_BIT_ABIS.isNotEmpty() -> "32bit"
                        else -> "(unknown)"
                    }
                    summary = datamodel
                }
                preference("Application ID") {
                    summary = context.packageName
                }
            }

            category(getString(R.string.menu_license)) {
                preference(getString(R.string.app_name_full)) {
                    // The reader is chosen by product flavor, and checkNotNull throws
                    // IllegalStateException while the screen is being built for any other flavor,
                    // so a new flavor needs its own branch here or this menu fails to open.
                    val textReaderFactory: Callable<String> = checkNotNull(when (ProductFlavor.type) {
                        ProductFlavor.Type.SD -> createLicenseTextReaderFromResource(context,
                            "OSS_License/LICENSE_BIZSD.txt")
                        ProductFlavor.Type.HT -> createLicenseTextReaderFromResource(context,
                            "OSS_License/LICENSE_BIZHT.txt")
                        else -> null
                    })
                    // Only the Callable is kept here; the asset is read when the row is clicked,
                    // inside showEULAText.
                    onClick { showEULAText(this, textReaderFactory) }
                }
                preference(getString(R.string.menu_privacy_policy)) {
                    // The URL is read from resources when the screen is built and is handed to
                    // whatever app handles ACTION_VIEW for it.
                    val url = getString(R.string.privacy_policy_url)
                    onClick {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    }
                }
                preference(getString(R.string.menu_library_list)) {
                    onClick { drawerController.switchToExternalLibrariesMenu() }
                }
            }

            category(getString(R.string.menu_systeminfo)) {
                preference("Android Version") {
                    summary = Build.VERSION.RELEASE
                }
                preference("API Level") {
                    summary = Build.VERSION.SDK_INT.toString()
                }
                preference("Platform") {
                    // Shows the primary ABI, with the secondary one in parentheses when it is
                    // non-empty, for example "arm64-v8a(armeabi-v7a)"; otherwise only the primary
                    // ABI is shown.
                    summary = Build.CPU_ABI + (when { (Build.CPU_ABI2 != null && Build.CPU_ABI2.length > 0) -> "(" + Build.CPU_ABI2 + ")"; else -> "" })
                }
                preference("Hardware Concurrency") {
                    summary = BIZExecuteEngineContainerInterop.getHardwareConcurrency().toString()
                }
                preference("Product Name") {
                    summary = Build.PRODUCT
                }
                preference("Model Name") {
                    summary = Build.MODEL
                }
                preference("Build ID") {
                    summary = Build.ID
                }
                preference("Device ID") {
                    // The row is built on every build but is visible only when isDevelopersBuild
                    // is true; tapping it shows the same ID in a short toast.
                    isVisible = isDevelopersBuild
                    summary = deviceID
                    onClick {
                        Toast.makeText(context, deviceID, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            category(getString(R.string.menu_externalinfo)) {
                preference("Google Play Service") {
                    // Maps the availability code to a label; only SUCCESS uses a localized string,
                    // other known codes get fixed English text, and any unknown code is shown raw
                    // in the fallback.
                    summary = when (val gpsResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)) {
                        ConnectionResult.SUCCESS -> getString(R.string.menu_enabled)
                        ConnectionResult.SERVICE_MISSING -> "Error : Missing"
                        ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "Error : Old"
                        ConnectionResult.SERVICE_DISABLED -> "Error : Disabled"
                        ConnectionResult.SERVICE_INVALID -> "Error : Invalid"
                        ConnectionResult.SERVICE_UPDATING -> "Error : Updating"
                        else -> "Error : Unknown status '$gpsResult')"
                    }
                }
            }

            category(getString(R.string.menu_displayinfo)) {
                val metrics = DisplayMetrics()
                // getRealMetrics reports the full display size including system decorations, so
                // Display Pixels can exceed the app window; the metrics are filled once and shared
                // by the rows below.
                requireActivity().windowManager.defaultDisplay.getRealMetrics(metrics)

                preference("Density") {
                    summary = metrics.density.toString()
                }
                preference( "Density DPI") {
                    // Only exact bucket values get a name; for example 480 shows "480(Ex-Ex-High)"
                    // while 420 shows "420(Unnamed)".
                    val densityANSIName = when (metrics.densityDpi) {
                        DisplayMetrics.DENSITY_LOW -> "Low"
                        DisplayMetrics.DENSITY_MEDIUM -> "Medium"
                        DisplayMetrics.DENSITY_HIGH -> "High"
                        DisplayMetrics.DENSITY_XHIGH -> "Ex-High"
                        DisplayMetrics.DENSITY_XXHIGH -> "Ex-Ex-High"
                        DisplayMetrics.DENSITY_XXXHIGH-> "Ex-Ex-Ex-High"
                        else -> "Unnamed"
                    }
                    summary = metrics.densityDpi.toString() + "(" + densityANSIName + ")"
                }
                preference("Scaled Density") {
                    summary = metrics.scaledDensity.toString()
                }
                preference("Display Pixels") {
                    summary = metrics.widthPixels.toString() + " x " + metrics.heightPixels
                }
                preference("Display DPIs") {
                    summary = metrics.xdpi.toString() + " x " + metrics.ydpi
                }
            }
        }
    }
}

@Deprecated(message = "廃止予定")
private fun SideMenuPreference.setOnPreferenceClickListener(licTextReader: Callable<String>) {
    // Shows the license as plain text on click and returns true to mark the click as handled.
    setOnPreferenceClickListener {
        showLicenseText(this, licTextReader)
        true
    }
}

internal fun showLicenseText(
    preference: SideMenuPreference,
    licTextReader: Callable<String>
) {
    // Any exception from the reader yields an empty message instead of an error; Linkify then
    // marks web URLs in the text as link spans.
    val licTextBuilder = try {
        SpannableString(licTextReader.call())
    } catch (unused: Exception) {
        SpannableString("")
    }
    Linkify.addLinks(licTextBuilder, Linkify.WEB_URLS)
    val builder =
        AlertDialog.Builder(preference.context)
    // Because the dialog is not cancelable, it closes only through the OK button.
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
            // Returning true stops the WebView from loading any link the user taps, so the dialog
            // never navigates away from the license page.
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
    // The reader is called here without a try/catch, so any exception it throws propagates to the
    // click handler; a null base URL loads the string directly as UTF-8 HTML.
    licText.loadDataWithBaseURL(null, licTextReader.call(), "text/html", "UTF-8", null)
    val layout = LinearLayout(preference.context)
    layout.addView(licText)
    val builder =
        AlertDialog.Builder(preference.context)
    // With cancel disabled, the OK handler is the only path that restores the saved cookie
    // setting.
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
    // The bytes are read only when the Callable is invoked; an empty range or an IOException
    // returns an empty string.
    return Callable {
        var read: ByteArray
        var raw = ""
        if (range.upper != range.lower) {
            try {
                val inputStream: InputStream =
                    context.resources.openRawResource(R.raw.third_party_licenses)
                inputStream.use { f ->
                    var toSkip = range.lower.toLong()
                    // skip may skip fewer bytes than requested, so the loop repeats until the
                    // start offset is reached; a non-positive result ends the loop early.
                    while (toSkip > 0) {
                        val skipped = f.skip(toSkip)
                        if (skipped <= 0) {
                            break
                        }
                        toSkip -= skipped
                    }
                    // The buffer size is the range width, for example [100, 350) gives 250 bytes;
                    // if the stream ends early, the unread tail stays zero and is still decoded.
                    read = ByteArray(range.upper - range.lower)
                    var off = 0
                    while (off < read.size) {
                        val n = f.read(read, off, read.size - off)
                        if (n < 0) {
                            break
                        }
                        off += n
                    }
                    // The slice is decoded as UTF-8, so a range boundary that cuts through a
                    // multi-byte character decodes to a replacement character.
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
        // A null result from getAssetData makes the reader return an empty string instead of
        // failing.
        val licText: ByteArray = NativeUtil.getAssetData(context, path, RRef()) ?: return@Callable ""
        String(licText, StandardCharsets.UTF_8)
    }
}

// Each metadata line has the form "<offset>:<length> <name>"
internal fun parseThirdPartyLicenseMetadata(context: Context): List<Pair<String, Range<Int>>> {
    // The list keeps entries in the order they appear in the metadata file.
    val out: MutableList<Pair<String, Range<Int>>> =
        LinkedList()
    try {
        BufferedReader(
            InputStreamReader(context.resources.openRawResource(R.raw.third_party_license_metadata))
        ).use { reader ->
            while (true) {
                val line = reader.readLine()
                // Parsing stops at the first empty line or at end of stream, so entries after a
                // blank line are never read.
                if (line == null || line.isEmpty()) {
                    break
                }
                val i = line.indexOf(':')
                if (i != -1) {
                    // Only the first space after the colon splits length from name, so "0:1234 Foo
                    // Lib" gives start 0, length 1234, name "Foo Lib" and the range [0, 1234).
                    val i2 = line.indexOf(32.toChar(), i + 1)
                    if (i2 != -1) {
                        // toInt throws NumberFormatException on a malformed number; that is not an
                        // IOException, so it propagates out of this function.
                        val start = line.substring(0, i).toInt()
                        val length = line.substring(i + 1, i2).toInt()
                        val name = line.substring(i2 + 1)
                        // Lines with an empty name, or with no colon or no following space, are
                        // skipped without error.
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
    // On an IOException the entries parsed up to that point are returned.
    return out
}
