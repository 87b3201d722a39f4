/*
 * Hosts a WebView under a thin progress bar and turns its page, dialog, window and permission
 * events into calls on optional listeners. BIZWebViewClient and BIZWebChromeClient share the outer
 * view's state: isErrorRecovering mutes the listeners from a load error until the next finished
 * page, and the progress bar reports busy changes. PDF downloads are sent to the bundled pdf.js
 * viewer with the document URL encoded in its query, and onPageStarted decodes it back before
 * reporting the URL. Each page start defines a `bizsd.postMessage` script function that reaches
 * performPostMessage through the `_bizsd_postMessage` interface added in init.
 */
package jp.co.galmemex.bizsd.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import dalrira.IFunctorResettable
import dalrira.resetFunctor
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import jp.co.galmemex.bizsd.v1.R

@SuppressLint("ViewConstructor")
class BIZHtmlView(context: Context) : FrameLayout(context), IFunctorResettable {

    companion object {
        /**
         * Pixels, because it is passed straight to LayoutParams; scaleY on the bar enlarges it
         * visually without changing this height.
         */
        private const val PROGRESS_BAR_HEIGHT = 5
        private const val PDFJS_URL = "file:///android_asset/pdfjs/web/viewer.html"
        /**
         * Prefix that onPageStarted strips to recover the encoded document URL that the download
         * listener appended.
         */
        private const val PDFJS_QUERY_URL = "$PDFJS_URL?file="
    }

    /**
     * File access lets the bundled viewer page load local files.
     */
    inner class BIZWebView(context: Context) : WebView(context) {
        init {
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = true
        }
    }

    interface OnUrlChangeListener {
        fun onUrlChange(url: String)
    }

    interface OnNavigateErrorListener {
        fun onNavigateError(url: String, description: String)
    }

    interface OnTitleChangeListener {
        fun onTitleChange(title: String)
    }

    interface OnCloseWindowListener {
        fun onCloseWindow()
    }

    interface OnDocumentCompleteListener {
        fun onDocumentComplete(url: String)
    }

    interface OnBeforeNavigateListener {
        fun onBeforeNavigate(url: String): Boolean
    }

    interface OnCreateWindowListener {
        fun onCreateWindow(url: String)
    }

    interface OnPostedMessageReceivedListener {
        fun onPostedMessageReceived(json: String)
    }

    interface OnBusyStatusChangeListener {
        fun onBusyStatusChange(isBusy: Boolean)
    }

    /**
     * Each setter calls resetFunctor on the listener being replaced before storing the new one, so
     * passing null clears a slot.
     */
    inner class BIZWebViewClient : WebViewClient(), IFunctorResettable {
        private var onUrlChangeListener : OnUrlChangeListener? = null
        private var onNavigateErrorListener: OnNavigateErrorListener? = null
        private var onDocumentCompleteListener: OnDocumentCompleteListener? = null
        private var onBeforeNavigateListener: OnBeforeNavigateListener? = null

        fun setOnUrlChangeListener(func: OnUrlChangeListener?) {
            onUrlChangeListener.resetFunctor()
            onUrlChangeListener = func
        }

        fun setOnBeforeNavigateListener(func: OnBeforeNavigateListener?) {
            onBeforeNavigateListener.resetFunctor()
            onBeforeNavigateListener = func
        }

        fun setOnDocumentCompleteListener(func: OnDocumentCompleteListener?) {
            onDocumentCompleteListener.resetFunctor()
            onDocumentCompleteListener = func
        }

        fun setOnNavigateErrorListener(func: OnNavigateErrorListener?) {
            onNavigateErrorListener.resetFunctor()
            onNavigateErrorListener = func
        }

        override fun resetFunctor() {
            setOnUrlChangeListener(null)
            setOnBeforeNavigateListener(null)
            setOnDocumentCompleteListener(null)
            setOnNavigateErrorListener(null)
        }

        /**
         * Used below API 24; the SDK checks here and in the request overload make exactly one of
         * the two consult the listener. The listener returns true to allow a load, so the result
         * is negated: true here makes the WebView cancel it. While recovering from an error, every
         * load proceeds.
         */
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !isErrorRecovering) {
                onBeforeNavigateListener?.let {
                    return !it.onBeforeNavigate(url)
                }
            }

            return false
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isErrorRecovering) {
                onBeforeNavigateListener?.let {
                    return !it.onBeforeNavigate(request.url.toString())
                }
            }

            return false
        }

        /**
         * Only the first error is reported; the flag then stays set until onPageFinished, so the
         * error page's own start and finish callbacks reach no listener.
         */
        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            if (!isErrorRecovering) {
                onNavigateErrorListener?.onNavigateError(failingUrl, description)
            }
            isErrorRecovering = true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            if (!isErrorRecovering) {
                // The listener sees the PDF's address, not the viewer's: a URL ending in
                // `?file=a%2Fb.pdf` is reported as `a/b.pdf`.
                if (url.startsWith(PDFJS_QUERY_URL)) {
                    // Decode calculated URL.
                    val calcUrl = url.substring(PDFJS_QUERY_URL.length)
                    var targetUrl: String = calcUrl
                    try {
                        targetUrl = URLDecoder.decode(calcUrl, "UTF-8")
                    } catch (e: UnsupportedEncodingException) {
                        // targetUrl has calculated value already so do nothing here.
                    }
                    onUrlChangeListener?.onUrlChange(targetUrl)
                } else {
                    onUrlChangeListener?.onUrlChange(url)
                }
            }
            // Runs on every page start, even during error recovery, so each new page gets a fresh
            // `bizsd` object; JSON.stringify means the listener always receives a JSON string.
            view.evaluateJavascript("var bizsd = {" +
                    "  postMessage : function(param) {" +
                    "    _bizsd_postMessage.postMessage(JSON.stringify(param));" +
                    "  }" +
                    "};",
                null)
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (!isErrorRecovering) {
                onDocumentCompleteListener?.onDocumentComplete(url)
            }
            // Cleared after the check so the next navigation is reported normally.
            isErrorRecovering = false
        }

        override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
            // Raw scale kept for zoomRatio.
            currentRawScale = newScale
        }
    }

    inner class BIZWebChromeClient : WebChromeClient(), IFunctorResettable {
        private var onTitleChangeListener: OnTitleChangeListener? = null
        private var onCreateWindowListener: OnCreateWindowListener? = null
        private var onCloseWindowListener: OnCloseWindowListener? = null
        private var onBusyStatusChangeListener: OnBusyStatusChangeListener? = null
        /**
         * Starts false, so permission and geolocation requests are refused until
         * permitRequestFromHtml(true).
         */
        private var permitRequest = false
        private val context: Context = this@BIZHtmlView.context
        /**
         * Loaded once and reused; onProgressChanged cancels it when a new load begins.
         */
        private val fadeOutAnimation: Animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out).apply { duration = 250 }

        fun setOnTitleChangeListener(func: OnTitleChangeListener?) {
            onTitleChangeListener.resetFunctor()
            onTitleChangeListener = func
        }

        fun setOnCreateWindowListener(func: OnCreateWindowListener?) {
            onCreateWindowListener.resetFunctor()
            onCreateWindowListener = func
        }

        fun setOnCloseWindowListener(func: OnCloseWindowListener?) {
            onCloseWindowListener.resetFunctor()
            onCloseWindowListener = func
        }

        fun setOnBusyStatusChangeListener(func: OnBusyStatusChangeListener?) {
            onBusyStatusChangeListener.resetFunctor()
            onBusyStatusChangeListener = func
        }

        fun permitRequestFromHtml(permit: Boolean) {
            permitRequest = permit
        }

        override fun resetFunctor() {
            setOnTitleChangeListener(null)
            setOnCreateWindowListener(null)
            setOnCloseWindowListener(null)
            setOnBusyStatusChangeListener(null)
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            onTitleChangeListener?.onTitleChange(title)
        }

        /**
         * Busy changes are reported only on crossings of 100. With the bar starting at 100: 100→10
         * reports busy true, 10→60 reports nothing, 60→100 reports false, and a repeated 100
         * returns early without a second false.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            val oldProgress = progressBar.progress
            progressBar.progress = newProgress

            if (newProgress == 100) {
                // Started before GONE so the fade plays over the bar while it hides.
                progressBar.startAnimation(fadeOutAnimation)
                progressBar.visibility = GONE
                if (oldProgress == 100)
                    return
                onBusyStatusChangeListener?.onBusyStatusChange(false)
            } else {
                fadeOutAnimation.cancel()
                progressBar.visibility = VISIBLE
                if (oldProgress == 100) {
                    onBusyStatusChangeListener?.onBusyStatusChange(true)
                }
            }
        }

        /**
         * Returning true tells the WebView the app shows the dialog; every path through it, button
         * or dismissal, settles the JsResult once.
         */
        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult,
        ): Boolean {
            val title = makeDialogTitle(url)
            AlertDialog.Builder(context).apply {
                setTitle(title)
                setMessage(message)
                setNeutralButton(android.R.string.ok) { dialog, which ->
                    result.confirm()
                }
                setOnCancelListener {
                    result.cancel()
                }

            }.create().show()
            return true
        }

        /**
         * The button showing OK confirms; the Cancel button and dismissing the dialog both cancel.
         */
        override fun onJsConfirm(
            view: WebView,
            url: String,
            message: String,
            result: JsResult,
        ): Boolean {
            val title = makeDialogTitle(url)
            AlertDialog.Builder(context).apply {
                setTitle(title)
                setMessage(message)
                setNegativeButton(android.R.string.ok) { dialog, which ->
                    result.confirm()
                }
                setPositiveButton(android.R.string.cancel) { dialog, which ->
                    result.cancel()
                }
                setOnCancelListener {
                    result.cancel()
                }
            }.create().show()

            return true
        }

        override fun onJsPrompt(
            view: WebView,
            url: String,
            message: String,
            defaultValue: String,
            result: JsPromptResult,
        ): Boolean {
            // The typed text is returned on OK; the dialog's title carries the page's host.
            val title = makeDialogTitle(url)
            AlertDialog.Builder(context).apply {
                setTitle(title)
                setMessage(message)
                val editText = EditText(context).also {
                    setView(it)
                }
                setNegativeButton(android.R.string.ok) { dialog, which ->
                    result.confirm(editText.text.toString())
                }
                setPositiveButton(android.R.string.cancel) { dialog, which ->
                    result.cancel()
                }
                setOnCancelListener {
                    result.cancel()
                }
            }.create().show()

            return true
        }

        /**
         * Returning false when no listener is set makes the WebView open no window.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            if (onCreateWindowListener == null) {
                return false
            }
            // The new window is not shown: the URL it is given goes to the listener.
            val window = WebView(context)
            window.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    onCreateWindowListener?.onCreateWindow(request.url.toString())
                    // Posting defers destroy until this callback has returned.
                    Handler(Looper.getMainLooper()).post { view.destroy() }
                    return true
                }
            }
            (resultMsg.obj as WebView.WebViewTransport).webView = window
            // Hands the hidden WebView back to the opener, which then starts loading the requested
            // URL into it and triggers the override above.
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            onCloseWindowListener?.onCloseWindow()
        }

        private fun makeDialogTitle(url: String): String {
            var domain: String? = url
            try {
                domain = URL(url).host
            } catch (e: MalformedURLException) {
                // Fall back to the whole URL.
            }

            return context.getString(R.string.htmlview_from_page, domain)
        }

        override fun onPermissionRequest(permissionRequest: PermissionRequest) {
            if (permitRequest) {
                // All requested resources are granted together, or all denied.
                permissionRequest.grant(permissionRequest.resources)
            } else {
                permissionRequest.deny()
            }
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?,
        ) {
            if (permitRequest) {
                // The third argument, retain, is false, so the decision is not remembered and the
                // prompt comes again next time.
                callback?.invoke(origin, true, false)
            } else {
                callback?.invoke(origin, false, false)
            }

        }
    }

    private val density: Float = context.resources.displayMetrics.density
    /**
     * Starting at density makes zoomRatio begin at 1.0.
     */
    private var currentRawScale: Float = context.resources.displayMetrics.density

    private var isScrollEnabled: Boolean = true
    /**
     * Set by onReceivedError, cleared by onPageFinished; read by the navigation, page-start and
     * page-finish callbacks.
     */
    private var isErrorRecovering: Boolean = false
    private var isSilentMode: Boolean = true

    /**
     * Starting at 100 means the first load below 100 reports busy true; INVISIBLE until a load
     * starts.
     */
    private val progressBar: ProgressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        progress = 100
        visibility = INVISIBLE
        scaleY = 10f
    }

    /**
     * Declared after progressBar and the flags, so those exist when the inner clients touch them.
     */
    private val webView: BIZWebView = BIZWebView(context)
    private val webViewClient: BIZWebViewClient = BIZWebViewClient()
    private val webChromeClient: BIZWebChromeClient = BIZWebChromeClient()

    fun webView(): BIZWebView = webView

    fun webViewClient(): BIZWebViewClient = webViewClient

    fun webChromeClient(): BIZWebChromeClient = webChromeClient

    val zoomRatio: Float
        get() = currentRawScale / density

    private var onPostedMessageReceivedListener: OnPostedMessageReceivedListener? = null

    init {
        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowUniversalAccessFromFileURLs = true
            setSupportMultipleWindows(true)
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }

        // Consumes only move events while scrolling is off, so taps and other events still reach
        // the page.
        webView.setOnTouchListener { _, event ->
            !isScrollEnabled && event.action == MotionEvent.ACTION_MOVE
        }

        // Only PDFs are handled; other downloads are ignored. Encoding keeps the PDF's own query
        // and separators from mixing into the viewer's query string.
        webView.setDownloadListener { url, _, _, mimetype, _ ->
            if ("application/pdf" == mimetype) {
                val encodedUrl: String? = try {
                    URLEncoder.encode(url, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    url
                }
                webView.loadUrl(PDFJS_QUERY_URL + encodedUrl)
            }
        }

        // The WebView calls this method on its own background thread, not the main thread, so the
        // message listener runs there too; a null message becomes an empty string.
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun postMessage(paramJS: String?) {
                performPostMessage(paramJS ?: "")
            }
        }, "_bizsd_postMessage")

        // Added after the WebView so the progress bar draws on top of it.
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, PROGRESS_BAR_HEIGHT))
    }

    fun setSilentMode(silent: Boolean) {
        isSilentMode = silent
    }

    fun setOnPostedMessageReceivedListener(func: OnPostedMessageReceivedListener?) {
        onPostedMessageReceivedListener.resetFunctor()
        onPostedMessageReceivedListener = func
    }

    /**
     * Clears every listener on both clients and the posted-message listener; permitRequest and the
     * other flags are left as they are.
     */
    override fun resetFunctor() {
        webViewClient.resetFunctor()
        webChromeClient.resetFunctor()
        setOnPostedMessageReceivedListener(null)
    }

    fun performPostMessage(paramJS: String) {
        onPostedMessageReceivedListener?.onPostedMessageReceived(paramJS)
    }

    fun setScrollEnabled(enabled: Boolean) {
        isScrollEnabled = enabled
    }

    /**
     * Reads a copy of the history. Null when there is no earlier entry: with the current index 0,
     * or -1 for an empty list, the back index falls outside the list.
     */
    val goBackUrl: String?
        get() {
            val webBackForwardList = webView.copyBackForwardList()
            val backIndex = webBackForwardList.currentIndex - 1
            return if (backIndex in 0 until webBackForwardList.size) {
                webBackForwardList.getItemAtIndex(backIndex).url
            } else {
                null
            }
        }

    /**
     * Null at the last entry, e.g. current index 2 of 3 entries gives 3, which is out of range.
     */
    val goForwardUrl: String?
        get() {
            val webBackForwardList = webView.copyBackForwardList()
            val forwardIndex = webBackForwardList.currentIndex + 1
            return if (forwardIndex in 0 until webBackForwardList.size) {
                webBackForwardList.getItemAtIndex(forwardIndex).url
            } else {
                null
            }
        }
}
