/*
 * Drives BIZHtmlView's WebView through Robolectric's shadow and checks what reaches the engine.
 * Each listener wraps a NativeFunctor with its own number, and ShadowNativeFunctor either records
 * every call's arguments under that number or supplies the answer set for it. The tests call the
 * view's WebViewClient and WebChromeClient callbacks directly, as the WebView would, then compare
 * the recorded calls. The recording is global, so @Before clears it. The activity, view and
 * WebView are fields, so JUnit's new instance per test gives each test new ones.
 */
package jp.co.galmemex.bizsd.widget

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import dalrira.NativeFunctor
import dalrira.impl.jp.co.opst.bizsd.widget.BIZHtmlView_OnBeforeNavigateListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZHtmlView_OnCreateWindowListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZHtmlView_OnDocumentCompleteListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZHtmlView_OnNavigateErrorListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZHtmlView_OnPostedMessageReceivedListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZHtmlView_OnTitleChangeListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZHtmlView_OnUrlChangeListener
import engine.ShadowNativeFunctor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BIZHtmlViewTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val html = BIZHtmlView(activity)
    private val web = html.webView()

    @Before
    fun forgetEarlierCalls() = ShadowNativeFunctor.reset()

    /**
     * A minimal main-frame GET request with a user gesture and no redirect, enough for
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun navigationEventsAndPostedMessagesReachTheEngine() {
        html.webViewClient().setOnUrlChangeListener(BIZHtmlView_OnUrlChangeListener(NativeFunctor(1L)))
        html.webViewClient().setOnDocumentCompleteListener(BIZHtmlView_OnDocumentCompleteListener(NativeFunctor(2L)))
        html.webViewClient().setOnNavigateErrorListener(BIZHtmlView_OnNavigateErrorListener(NativeFunctor(3L)))
        html.webChromeClient().setOnTitleChangeListener(BIZHtmlView_OnTitleChangeListener(NativeFunctor(4L)))
        html.setOnPostedMessageReceivedListener(BIZHtmlView_OnPostedMessageReceivedListener(NativeFunctor(5L)))
        activity.setContentView(html)
        // Makes the shadow run the clients' page-started and page-finished callbacks on each
        // loadUrl, which is what feeds the URL and document listeners.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()

        web.loadUrl("https://example.test/a.html")
        shadowOf(Looper.getMainLooper()).idle()
        web.webChromeClient!!.onReceivedTitle(web, "Page A")
        // After the page loads, the view has evaluated script that forwards page messages as JSON
        // text to the _bizsd_postMessage interface.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("_bizsd_postMessage.postMessage(JSON.stringify(param))"))
        val bridge = shadowOf(web).getJavascriptInterface("_bizsd_postMessage")
        // Called by reflection as the page's script would call it. The string reaches functor 5
        // unchanged.
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, "{\"a\":1}")

        // A PDF download opens the bundled viewer; the engine is told the PDF's own URL.
        shadowOf(web).downloadListener.onDownloadStart("https://example.test/b c.pdf", "", "", "application/pdf", 0)
        // The PDF URL is form-encoded into the file parameter: ':' becomes %3A, '/' becomes %2F
        // and the space becomes '+'.
        assertEquals("file:///android_asset/pdfjs/web/viewer.html?file=https%3A%2F%2Fexample.test%2Fb+c.pdf", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.assets.list("pdfjs/web")!!.contains("viewer.html"))
        shadowOf(Looper.getMainLooper()).idle()

        // An error is reported once, and the page that follows it completes silently.
        @Suppress("DEPRECATION")
        web.webViewClient.onReceivedError(web, -2, "host lookup", "https://bad.test/")
        // The second document-complete call below belongs to the PDF. A count of 2 shows this
        // bad.test finish was not reported.
        web.webViewClient.onPageFinished(web, "https://bad.test/")

        assertEquals(listOf("https://example.test/a.html", "https://example.test/b c.pdf"), ShadowNativeFunctor.paramsOf(1L))
        assertEquals(2, ShadowNativeFunctor.paramsOf(2L).size)
        assertEquals("https://example.test/a.html", ShadowNativeFunctor.paramsOf(2L)[0])
        // The error listener gets the failing URL first and the description second, the reverse of
        // the callback's argument order.
        assertEquals(listOf<Any?>(listOf("https://bad.test/", "host lookup")), ShadowNativeFunctor.paramsOf(3L).map { (it as Array<*>).toList() })
        assertTrue(ShadowNativeFunctor.paramsOf(4L).contains("Page A"))
        assertEquals(listOf("{\"a\":1}"), ShadowNativeFunctor.paramsOf(5L))
    }

    @Test
    fun theEngineCanVetoANavigation() {
        html.webViewClient().setOnBeforeNavigateListener(BIZHtmlView_OnBeforeNavigateListener(NativeFunctor(6L)))
        // A false answer from the engine makes shouldOverrideUrlLoading return true, blocking the
        // load. True lets the WebView load it.
        ShadowNativeFunctor.answers[6L] = false
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("https://no.test/")))
        ShadowNativeFunctor.answers[6L] = true
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, request("https://yes.test/")))
        assertEquals(listOf("https://no.test/", "https://yes.test/"), ShadowNativeFunctor.paramsOf(6L))
    }

    @Test
    fun aNewWindowHandsItsUrlToTheEngine() {
        val transport = web.WebViewTransport()
        // A fresh Message for each call, both carrying the same transport.
        val newWindow = { Message.obtain(Handler(Looper.getMainLooper()), 0, transport) }
        // With no listener the view declines the new window.
        assertFalse(web.webChromeClient!!.onCreateWindow(web, false, true, newWindow()))
        html.webChromeClient().setOnCreateWindowListener(BIZHtmlView_OnCreateWindowListener(NativeFunctor(7L)))
        // With a listener it accepts the window. After idling, the transport holds the new
        // WebView.
        assertTrue(web.webChromeClient!!.onCreateWindow(web, false, true, newWindow()))
        shadowOf(Looper.getMainLooper()).idle()
        // The page's window.open or target="_blank" link loads its URL into the window handed back.
        val window = transport.webView
        // The child window blocks its own load and hands the URL to functor 7 instead.
        assertTrue(window.webViewClient.shouldOverrideUrlLoading(window, request("https://example.test/new.html")))
        assertEquals(listOf("https://example.test/new.html"), ShadowNativeFunctor.paramsOf(7L))
        // The window is never shown, so it is destroyed once its URL has been handed on.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(window).wasDestroyCalled())
    }

    @Test
    fun pageDialogsAnswerTheScriptAndPermissionsFollowTheSetting() {
        var confirmed = 0
        val result = JsResult { if (it.result) confirmed++ }
        // Returning true means the view shows its own dialog and answers the script itself.
        assertTrue(web.webChromeClient!!.onJsAlert(web, "https://example.test/x", "hello", result))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The neutral button confirms the JsResult, which increments confirmed once.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, confirmed)

        val granted = mutableListOf<String>()
        var denied = 0
        val permission = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://example.test/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>) { granted += resources }
            override fun deny() { denied++ }
        }
        // Permissions are denied until permitRequestFromHtml(true).
        web.webChromeClient!!.onPermissionRequest(permission)
        assertEquals(1, denied)
        html.webChromeClient().permitRequestFromHtml(true)
        web.webChromeClient!!.onPermissionRequest(permission)
        // Once permitted, exactly the requested resources are granted.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }
}
