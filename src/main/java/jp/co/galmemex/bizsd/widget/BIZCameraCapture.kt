/*
 * Embeds a CameraX camera screen in an activity and returns it as a view. It builds a
 * ConstraintLayout holding a preview, a drawn overlay, a flash toggle and a zoom slider. It binds
 * preview and still-capture use cases, plus frame analysis when a capture-area margin is
 * configured. initView must run first, because it sets the activity, views, camera, listeners and
 * main-thread tasks that the other methods read; destroyView undoes all of it and must come last.
 * Touch, pinch and slider input drive focus and zoom through shared helpers, and the analyzer
 * tells the overlay where camera frames sit inside the preview. capture() suspends until a still
 * is taken, then rotates it and crops it to the same margins.
 */
package jp.co.galmemex.bizsd.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.util.Log
import android.util.Size
import android.view.Display
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import dalrira.IFunctorResettable
import dalrira.IFunctorResettable.Companion.resetFunctor
import dalrira.resetFunctor

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import jp.co.galmemex.bizsd.util.BIZMediaRecorderUtil
import jp.co.galmemex.bizsd.v1.R
import jp.co.galmemex.bizsd.widget.BIZCameraCaptureParams.CameraSize

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Acts as the analyzer of its own ImageAnalysis use case, so analyze() runs on executor while view
 * and camera work runs on the main thread. The constructor arguments are the only outside inputs,
 * and the four callbacks are dropped in resetFunctor.
 */
class BIZCameraCapture(
    private var cameraCaptureInterface: BIZCameraCaptureInterface?,
    private var onDismissListener: OnDismissListener?,
    private var onCameraStartedListener: OnCameraStartedListener?,
    private var onZoomScaleChangedListener: OnZoomScaleChangedListener?,
    private val cameraCaptureParams: BIZCameraCaptureParams
) : IFunctorResettable, ImageAnalysis.Analyzer {

    /**
     * Obtained once in initView. It stays null if the provider future fails; binding then yields
     * no camera and setup finishes with an error.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Null until binding succeeds; most input handlers and the focus and zoom helpers return early
     * while it is null.
     */
    private var activeCamera: Camera? = null
    private var preview: Preview? = null
    /**
     * capture() returns null while this is null, and destroyView clears it.
     */
    var capture: ImageCapture? = null
    /**
     * Created only when the params report a capture-area margin; otherwise it stays null and no
     * frames reach analyze().
     */
    private var analysis: ImageAnalysis? = null
    private lateinit var activity: Activity
    private lateinit var rootView: ConstraintLayout
    /**
     * Set once by postFinish; after that the focus task and the focus helpers stop doing work.
     */
    private val isFinishing = AtomicBoolean(false)
    private lateinit var previewView: PreviewView
    private lateinit var overlayView: View
    private lateinit var flashButton: Button
    private lateinit var zoomSlider: SeekBar
    /**
     * Single thread that runs both analyze() and the still-capture callback; shut down at the end
     * of destroyView.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Category, code and message from the first failing postFinish call, handed to onDismiss in
     * destroyView; it stays null after a normal finish.
     */
    private var errorInfo: Array<Any?>? = null
    /**
     * Last tap position in preview pixels, read by the overlay to centre the focus reticle.
     */
    private val focusPt = AtomicReference<PointF>()
    /**
     * Uptime of the last tap. The reticle shows while this is less than TOUCH_FOCUS_TIME_MS old,
     * and resetAutoFocus sets it to 0 to hide the reticle at once.
     */
    private var focusTime = AtomicLong()
    /**
     * Last device tilt rounded to a multiple of 90 by the orientation listener, kept so that
     * repeats of the same quadrant are ignored.
     */
    var orientationDegrees = 0

    /**
     * Upper zoom bound used by pinch, slider and setZoomRatio; initView caps it at the camera's
     * own maximum.
     */
    private var maxZoomRatio = DEFAULT_MAX_ZOOM
    /**
     * Extra degrees copied from the params in initView and added to every rotation computed here.
     */
    var _adjustRotation = 0
    private lateinit var autoFocusTask: Runnable
    private lateinit var flashTask: Runnable
    /**
     * Main-thread handler that runs flashTask and autoFocusTask, so removeCallbacks on it cancels
     * their pending runs.
     */
    private val cameraTaskHandler = Handler(Looper.getMainLooper())
    private var overlayRedrawTimer: Timer? = null
    /**
     * Area of the preview covered by the camera image, written on the UI thread from analyze().
     * The overlay draws the capture frame only once this is non-null.
     */
    private var imageRectInPreview: RectF? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    private var orientationListener: OrientationEventListener? = null

    interface OnDismissListener {
        fun onDismiss(errorInfo: Array<Any?>?)
    }

    interface OnCameraStartedListener {
        fun onCameraStarted()
    }

    interface OnZoomScaleChangedListener {
        fun onZoomScaleChanged(scale:Float)
    }

    /**
     * Each callback is passed to the shared resetFunctor helper and then dropped, so no callback
     * fires after destroyView calls this.
     */
    override fun resetFunctor() {
        resetFunctor(cameraCaptureInterface); cameraCaptureInterface =null
        resetFunctor(onDismissListener); onDismissListener=null
        resetFunctor(onCameraStartedListener); onCameraStartedListener=null
        resetFunctor(onZoomScaleChangedListener); onZoomScaleChangedListener=null
    }

    /**
     * Goes through postFinish, so repeated calls, or a call after an error finish, do not invoke
     * doFinish again.
     */
    fun finish() {
        postFinish()
    }

    fun finishing(): Boolean {
        return isFinishing.get()
    }

    /**
     * Ends any running tap-focus first so focus returns to the centre, then applies the ratio
     * through updateZoom, which clamps it.
     */
    fun setZoomRatio(scale: Float) {
        resetAutoFocus()
        updateZoom(scale)
    }

    enum class CallbackResult {
        Finish, Skip, Added, Duplicated;
    }

    interface BIZCameraCaptureInterface {
        fun doFinish()
        fun onKeyEvent(code: Int, event: KeyEvent?): Boolean
    }

    companion object {
        /**
         * Both states use the same icon text; when the flash is off, a strikethrough span covers
         * the whole string.
         */
        private fun getFlashIconString(isFlashOn: Boolean): SpannableString {
            val iconUnicode = "\u26A1\uFE0E"
            val iconString = SpannableString(iconUnicode)
            if (!isFlashOn) {
                iconString.setSpan(StrikethroughSpan(), 0, iconString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return iconString
        }
    }

    /**
     * Builds the whole screen and starts the camera. The order matters: getAdjustRotation returns
     * 0 until activeCamera is set, and the zoom bounds need the bound camera. On a camera failure
     * it posts an error finish and returns the bare root view early, so listeners and tasks are
     * never created; destroyView copes with that through its isInitialized checks.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initView(act: Activity, lifecycleOwner: LifecycleOwner): View {
        this.activity = act
        _adjustRotation = cameraCaptureParams.adjustRotation

        // 取得
        cameraProvider = try {
            // get() blocks the calling thread until the provider is ready. On failure the provider
            // stays null and initCamera produces no camera.
            ProcessCameraProvider.getInstance(act).get()
        } catch (e: ExecutionException) {
            null
        } catch (e: InterruptedException) {
            null
        }

        // rootView作成
        rootView = ConstraintLayout(this.activity)
        with(rootView) {
            isFocusable = true
            isFocusableInTouchMode = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setDefaultFocusHighlightEnabled(false)
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f
            )
            // Key events are forwarded to the host interface; once the callbacks are reset, the
            // listener reports them as unhandled.
            setOnKeyListener { _: View, keyCode: Int, keyEvent: KeyEvent ->
                cameraCaptureInterface?.onKeyEvent(keyCode, keyEvent) ?: false
            }
            setOnClickListener { // タッチコードスキャンボタンを押しても後ろviewのイベントが発火しないようにする
            }
        }

        // PreviewView、オーバーレイViewを作成
        initSubView()

        // カメラを作成
        activeCamera = initCamera(lifecycleOwner) ?: run {
            // This path and the failure paths inside initCamera may both call postFinish; only the
            // first call records errorInfo and calls doFinish.
            val msg = activity.getString(R.string.scanner_service_unable_start)
            postFinish("RTM", 46, msg)
            return rootView
        }

        // Rotation
        val rotation = convertDegreeToRelativeRotation(getAdjustRotation())
        preview?.targetRotation = rotation
        capture?.targetRotation = rotation

        analysis?.targetRotation = rotation

        // ズーム範囲取得
        activeCamera?.let {
            // A configured maximum above the camera's minimum zoom is used, capped at the hardware
            // maximum; otherwise DEFAULT_MAX_ZOOM is used with the same cap.
            val maxValue = cameraCaptureParams.maxScale
            val zoomState = it.cameraInfo.zoomState.getValue()!!
            maxZoomRatio = if (maxValue > zoomState.minZoomRatio) {
                maxValue.coerceAtMost(zoomState.maxZoomRatio)
            } else {
                DEFAULT_MAX_ZOOM.coerceAtMost(zoomState.maxZoomRatio)
            }
        }

        // 初期ズーム
        if (cameraCaptureParams.initialZoom > 0) {
            // A positive initial zoom is clamped into [minimum zoom, maxZoomRatio] before it is
            // applied, so 10 with a maxZoomRatio of 4 becomes 4.
            activeCamera?.cameraInfo?.let {
                setZoom(maxZoomRatio.coerceAtMost(cameraCaptureParams.initialZoom).coerceAtLeast(it.zoomState.getValue()!!.minZoomRatio))
            }
        }

        // Moves the slider to the ratio the camera currently reports.
        activeCamera?.let {
            val zoomState = it.cameraInfo.zoomState.getValue()!!
            zoomSlider.progress = toProgressFromScale(zoomState.zoomRatio)
        }

        // カメラ起動完了
        onCameraStartedListener?.onCameraStarted()

        // リスナ初期化
        initListeners()

        // タスク初期化
        initTasks()

        return rootView
    }

    /**
     * Maps a zoom ratio linearly onto 0–100 between the minimum zoom and maxZoomRatio. With
     * minimum 1, maximum 4 and scale 2.5 it gives 1.5 / 3 × 100 = 50. Returns 0 when there is no
     * camera.
     */
    private fun toProgressFromScale(scale: Float): Int {
        val camera = activeCamera ?: return 0
        return ((scale - camera.cameraInfo.zoomState.value!!.minZoomRatio) / (maxZoomRatio - camera.cameraInfo.zoomState.value!!.minZoomRatio) * 100).toInt()
    }

    /**
     * Builds the use cases into locals and copies them into the fields only after binding
     * succeeds, so a failure leaves the fields as they were. Each build failure posts an error
     * finish and returns null. A bind exception returns null without posting, and initView then
     * posts the finish. All use cases share one resolution selector.
     */
    private fun initCamera(lifecycleOwner: LifecycleOwner): Camera? {
        val orientation = activity.resources.configuration.orientation
        var preview = preview
        var capture = capture
        var analysis = analysis
        var camera: Camera? = null

        val cameraAspect = getCameraSizeAndAspectFromOption(cameraCaptureParams)
        // Cleared so the overlay hides the capture frame until analyze() measures the new stream.
        imageRectInPreview = null
        // The target size comes from the size option. If that size is unavailable, the closest
        // larger size is tried, then smaller ones. An aspect flag of 1 selects 16:9; any other
        // value selects 4:3.
        val resolutionSelector = ResolutionSelector.Builder().apply {
            setResolutionStrategy(
                ResolutionStrategy(
                    cameraAspect.first,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                )
            )
            setAspectRatioStrategy(if (cameraAspect.second == 1) AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY else AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
        }.build()
        preview = Preview.Builder().apply {
            setTargetName("BBAI:CodeScanner.Preview")
            setResolutionSelector(resolutionSelector)
        }.let {
            try {
                it.build()
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        if (preview == null) {
            val errMsg = activity.getString(R.string.scanner_service_unable_start)
            postFinish("RTM", 46, errMsg)
            return null
        }
        // Connecting the surface provider lets the PreviewView show this use case once it is
        // bound.
        preview.setSurfaceProvider(previewView.surfaceProvider)

        // Analysis only serves to locate the image inside the preview for the capture-area frame,
        // so it is skipped when there is no margin.
        analysis = if (cameraCaptureParams.hasCaptureAreaMargin()) {
            ImageAnalysis.Builder().apply {
                setTargetName("BBAI:CodeScanner.Analysis")
                setResolutionSelector(resolutionSelector)
            }.let {
                try {
                    it.build().apply {
                        setAnalyzer(executor, this@BIZCameraCapture)
                    }
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        } else {
            null

        }
        // A missing analysis use case counts as an error only when a margin was requested.
        if (analysis == null)
        if (cameraCaptureParams.hasCaptureAreaMargin()) {
            val errMsg = activity.getString(R.string.scanner_service_unable_start)
            postFinish("RTM", 46, errMsg)
            return null
        }

        capture = ImageCapture.Builder().apply {
            setTargetName("BBAI:CameraCapture.Capture")
            setResolutionSelector(resolutionSelector)
            // Minimise-latency mode favours a fast shot over image quality.
            this.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        }.let {
            try {
                it.build()
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        if (capture == null) {
            val errMsg = activity.getString(R.string.scanner_service_unable_start)
            postFinish("RTM", 46, errMsg)
            return null
        }

        try {
            // The source type picks the default front or back camera; any value other than the
            // front-camera type uses the back camera.
            val cameraSelector = if (cameraCaptureParams.sourceType == BIZCameraCaptureParams.SOURCE_TYPE_FRONT_CAMERA)
                CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

            // Analysis is bound only when it was built; bindToLifecycle ties the camera to the
            // owner's lifecycle.
            camera =
                    if (analysis != null)
                        cameraProvider?.bindToLifecycle(
                            lifecycleOwner,
                            cameraSelector,
                            preview,
                            capture,
                            analysis
                        )
                    else
                        cameraProvider?.bindToLifecycle(
                            lifecycleOwner,
                            cameraSelector,
                            preview,
                            capture
                        )
        } catch (e: IllegalStateException) {
            return camera
        } catch (e: IllegalArgumentException) {
            return camera
        }

        this.preview = preview
        this.capture = capture
        this.analysis = analysis
        return camera
    }

    /**
     * Creates the child views in stacking order: preview, overlay, flash button, zoom slider. It
     * wires touch, pinch and slider input, starts the overlay redraw timer, and pins the views
     * with a ConstraintSet. It runs before the camera exists, so each handler checks activeCamera
     * itself.
     */
    private fun initSubView() {
        previewView = PreviewView(activity).apply {
            // プレビューView作成
            id = View.generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT,
            )
            // Only single taps act; onDown returns true so the detector keeps receiving the rest
            // of the gesture.
            val gdListener = object : GestureDetector.OnGestureListener {
                override fun onDown(e: MotionEvent): Boolean = true

                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    return true
                }

                override fun onShowPress(e: MotionEvent) {
                }

                // Tap-to-focus meters at the tap and records the point and time for the reticle.
                // It then schedules autoFocusTask to restore centre focus after
                // TOUCH_FOCUS_TIME_MS, replacing any earlier schedule.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    setAutoFocusPoint(e.x, e.y)

                    focusPt.set(PointF(e.x, e.y))
                    focusTime.set(SystemClock.uptimeMillis())

                    cameraTaskHandler.removeCallbacks(autoFocusTask)
                    cameraTaskHandler.postDelayed(autoFocusTask, TOUCH_FOCUS_TIME_MS)
                    return true
                }

                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    return true
                }

                override fun onLongPress(e: MotionEvent) {
                }
            }
            val gd = GestureDetector(activity, gdListener)
            val sgdListener = object : ScaleGestureDetector.OnScaleGestureListener {
                // Starting a pinch ends tap-focus, so zooming continues with centre focus.
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    if (activeCamera == null) return false
                    resetAutoFocus()
                    return true
                }

                // Multiplies the current ratio by this step's scale factor, for example 2.0 × 1.1
                // = 2.2, and updateZoom then clamps the result. With no zoom state yet, it starts
                // from 1.0.
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    if (activeCamera == null) return false

                    activeCamera?.let {
                        val zoomState = it.cameraInfo.zoomState.getValue()
                        updateZoom((zoomState?.zoomRatio ?: 1.0f) * detector.scaleFactor)
                    }
                    return true
                }

                override fun onScaleEnd(detector: ScaleGestureDetector) {
                }
            }
            val sgd = ScaleGestureDetector(activity, sgdListener)
            // Both detectors see every event; the listener's result is the scale detector's return
            // value.
            setOnTouchListener { v: View, event: MotionEvent ->
                gd.onTouchEvent(event)
                sgd.onTouchEvent(event)
            }

            // 画面回転時に、プレビューサイズが確定してからフォーカスを再設定
            this.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (preview != null && capture != null) {
                    // Waits 100 ms and goes through autoFocusTask, which keeps retrying until the
                    // preview is streaming.
                    if (!isFinishing.get()) {
                        cameraTaskHandler.removeCallbacks(autoFocusTask)
                        cameraTaskHandler.postDelayed(autoFocusTask, 100)
                    }
                }
            }

            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        previewView.apply {
            // FIT_CENTER keeps the whole frame visible with bars, which mapBufferImageRectToView
            // reproduces when it centres the image rect in the view.
            scaleType = PreviewView.ScaleType.FIT_CENTER
            this@BIZCameraCapture.rootView.addView(previewView)
        }

        // オーバーレイ作成
        overlayView = object : View(activity.applicationContext) {
            // The overlay draws the tap-focus reticle and the dimmed capture area over the
            // preview. Besides paints and reused shapes it keeps no state, and reads focusPt,
            // focusTime and imageRectInPreview on each draw.
            var focusAreaWhitePaint: Paint
            var captureAreaPaint: Paint
            val density: Float = context.resources.displayMetrics.density
            var oldWidth = -1
            var oldHeight = -1
            // Reused on every draw, so onDraw allocates no rectangles or paths.
            val touchFocusFrame: RectF = RectF()
            val captureRectFrame: RectF = RectF()
            val captureRectPath: Path = Path()

            init {
                focusAreaWhitePaint = Paint().apply {
                    style = Paint.Style.STROKE
                    color = Color.WHITE
                    strokeWidth = 2.0f * density
                    isAntiAlias = true
                }
                captureAreaPaint = Paint().apply {
                    style = Paint.Style.STROKE
                    color = Color.RED
                    strokeWidth = 3.0f * density
                    isAntiAlias = true
                }
            }

            // Quarter turns from the preview rotation to the capture rotation, wrapped into 0–3.
            // For example, capture 0 and preview 3 give −3 + 4 = 1. Returns 0 until both use cases
            // exist.
            private fun getPreviewToCaptureRotationOffset(): Int {
                val localCapture = capture
                val localPreview = preview
                return if (localCapture != null && localPreview != null) {
                    (localCapture.targetRotation - localPreview.targetRotation).let {
                        if (it < 0) it + 4 else it
                    }
                } else 0
            }

            override fun onDraw(canvas: Canvas) {
                val width = canvas.width
                val height = canvas.height
                val currentTime = SystemClock.uptimeMillis()
                // The reticle shows only for TOUCH_FOCUS_TIME_MS after a tap; the timer's periodic
                // redraw removes it once that time has passed.
                if (focusTime.get() + TOUCH_FOCUS_TIME_MS > currentTime) {
                    // Half of the larger of one fifth of the shorter side and 20 dp. On a
                    // 1080×1920 view at density 3 that is max(216, 60) / 2 = 108 px, giving a 216
                    // px square with 10.8 px ticks.
                    val radius = max(min(width, height) / 5.0f, 20.0f * density) / 2
                    val edgeLength = radius / 10
                    // get focus point
                    val pt = focusPt.get()
                    touchFocusFrame.set(
                        pt.x - radius, pt.y - radius,
                        pt.x + radius, pt.y + radius
                    )
                    canvas.save()
                    canvas.drawRect(touchFocusFrame, focusAreaWhitePaint)
                    // Four short ticks cross the middle of each side of the square.
                    canvas.drawLine(
                        touchFocusFrame.left - edgeLength, touchFocusFrame.top + radius,
                        touchFocusFrame.left + edgeLength, touchFocusFrame.top + radius,
                        focusAreaWhitePaint
                    )
                    canvas.drawLine(
                        touchFocusFrame.right - edgeLength, touchFocusFrame.top + radius,
                        touchFocusFrame.right + edgeLength, touchFocusFrame.top + radius,
                        focusAreaWhitePaint
                    )
                    canvas.drawLine(
                        touchFocusFrame.left + radius, touchFocusFrame.top - edgeLength,
                        touchFocusFrame.left + radius, touchFocusFrame.top + edgeLength,
                        focusAreaWhitePaint
                    )
                    canvas.drawLine(
                        touchFocusFrame.left + radius, touchFocusFrame.bottom - edgeLength,
                        touchFocusFrame.left + radius, touchFocusFrame.bottom + edgeLength,
                        focusAreaWhitePaint
                    )
                    canvas.restore()
                }

                // Margins are fractions of the image. The frame also needs imageRectInPreview,
                // which exists only after analysis has delivered a frame.
                if (cameraCaptureParams.hasCaptureAreaMargin() && imageRectInPreview != null) {
                    // 撮影範囲を表示
                    var rectWidth = 1.0f - (cameraCaptureParams.captureAreaMarginLeft + cameraCaptureParams.captureAreaMarginRight)
                    var rectHeight = 1.0f - (cameraCaptureParams.captureAreaMarginTop + cameraCaptureParams.captureAreaMarginBottom)
                    // Margins that leave no area, or that sum below zero, skip only the capture
                    // frame; the reticle above has already been drawn.
                    if (0.0f >= rectWidth || rectWidth > 1.0f || 0.0f >= rectHeight || rectHeight > 1.0f)
                        return

                    // Margins are given in capture orientation. For odd quarter turns between
                    // preview and capture, width and height swap, and each offset makes a
                    // different margin the left and top. For example, margins L 0.1, R 0.2, T
                    // 0.05, B 0.15 with offset 1 give width 0.8, height 0.7, left 0.15 and top
                    // 0.1.
                    val rotationOffset = getPreviewToCaptureRotationOffset()
                    var l = cameraCaptureParams.captureAreaMarginLeft
                    var t = cameraCaptureParams.captureAreaMarginTop
                    when (rotationOffset) {
                        1 -> {
                            val swap = rectWidth
                            rectWidth = rectHeight
                            rectHeight = swap
                            l = cameraCaptureParams.captureAreaMarginBottom
                            t = cameraCaptureParams.captureAreaMarginLeft
                        }
                        2 -> {
                            l = cameraCaptureParams.captureAreaMarginRight
                            t = cameraCaptureParams.captureAreaMarginBottom
                        }
                        3 -> {
                            val swap = rectWidth
                            rectWidth = rectHeight
                            rectHeight = swap
                            l = cameraCaptureParams.captureAreaMarginTop
                            t = cameraCaptureParams.captureAreaMarginRight
                        }
                    }
                    // Fractions become pixels inside the image area. With the example above and an
                    // image area of (0, 240, 1080, 1680), the frame is (162, 384, 1026, 1392).
                    val previewRect = imageRectInPreview!!
                    l = previewRect.left + previewRect.width() * l
                    t = previewRect.top + previewRect.height() * t
                    val r = l + previewRect.width() * rectWidth
                    val b = t + previewRect.height() * rectHeight
                    captureRectFrame.set(l, t, r, b)

                    captureRectPath.apply {
                        reset()
                        addRect(captureRectFrame, Path.Direction.CCW)
                    }
                    // Clipping out the frame and then filling darkens only the area outside it;
                    // before Android O, clipPath with DIFFERENCE does the same. Restoring the save
                    // count removes the clip before the outline is drawn.
                    val saveCount = canvas.save()
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            canvas.clipOutPath(captureRectPath)
                        } else {
                            @Suppress("DEPRECATION")
                            canvas.clipPath(captureRectPath, Region.Op.DIFFERENCE)
                        }
                        // Alpha 178 of 255 covers the outside area with mostly opaque black.
                        canvas.drawColor(Color.argb(178, 0, 0, 0))
                    } finally {
                        canvas.restoreToCount(saveCount)
                    }
                    val frameSaveCount = canvas.save()
                    try {
                        canvas.drawRect(captureRectFrame, captureAreaPaint)
                    } finally {
                        canvas.restoreToCount(frameSaveCount)
                    }
                }
            }
        }.also {
            // setWillNotDraw(false) makes the framework call onDraw for this plain View.
            it.id = View.generateViewId()
            it.setWillNotDraw(false)
            overlayView = it
        }
        rootView.addView(overlayView)
        // オーバーレイを定期的にリドローするためタイマーを作成
        overlayRedrawTimer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the timer thread, so it uses postInvalidate, which may be called off
                    // the UI thread; destroyView cancels the timer.
                    overlayView.postInvalidate()
                }
            }, 100, 100)
        }

        // フラッシュ制御ボタン
        val bgcolor = if (cameraCaptureParams.showBackground) Color.argb(102, 0, 0, 0) else Color.TRANSPARENT
        // The background is translucent black when the params ask for one, otherwise transparent.
        // Clicks are ignored until a camera is bound; each click flips the flag in the params, and
        // updateCameraFlashIcon applies both icon and torch.
        flashButton = Button(activity).apply {
            id = View.generateViewId()
            textSize = 44f
            setTextColor(Color.WHITE)
            setBackgroundColor(bgcolor)
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
            )
            setOnClickListener {
                activeCamera?.let {
                    cameraCaptureParams.cameraFlash = !cameraCaptureParams.cameraFlash
                    updateCameraFlashIcon()
                }
            }
        }

        rootView.addView(flashButton)

        // ズームSeekBar
        zoomSlider = SeekBar(activity).apply {
            id = View.generateViewId()
            // A zoom bar hidden here stays GONE, because the layout listener below only acts when
            // showZoomBar is set.
            visibility = if (cameraCaptureParams.showZoomBar) View.VISIBLE else View.GONE
            thumb = ActivityCompat.getDrawable(
                activity, R.drawable.cameracapture_zoombar_thumb
            )
            progressDrawable = ActivityCompat.getDrawable(
                activity, R.drawable.camera_capture_zoombar_background
            )
            layoutParams =
                ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                )
            background = if (cameraCaptureParams.showBackground) {
                ContextCompat.getDrawable(activity, R.drawable.cameracapture_zoombar_container_bg)
            } else {
                null
            }
            setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Only user drags set the zoom here, so progress updates from updateZoom
                        // do not loop back. Progress maps back linearly: with minimum 1, maximum 4
                        // and progress 50, the ratio is 1 + 3 × 0.5 = 2.5.
                        activeCamera?.let { camera ->
                            if (fromUser) {
                                val cameraInfo = camera.cameraInfo
                                setZoom(
                                    (cameraInfo.zoomState.value!!.minZoomRatio +
                                            (maxZoomRatio - cameraInfo.zoomState.value!!.minZoomRatio) * progress / 100f)
                                        .coerceAtMost(maxZoomRatio)
                                        .coerceAtLeast(cameraInfo.zoomState.value!!.minZoomRatio)
                                )
                            }
                        }
                    }

                    // Grabbing the slider ends tap-focus, as a pinch does.
                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        resetAutoFocus()
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                }
            )
            viewTreeObserver.addOnGlobalLayoutListener { // できるだけSeekBarが低く消えてしまう状態を避けるため、幅が狭い場合は隠す
                // INVISIBLE keeps the bar in the layout, so its width keeps being measured and it
                // can show again once wide enough. The bar is hidden while its width is under
                // twice the thumb's minimum height.
                if (cameraCaptureParams.showZoomBar)
                    visibility =
                        if (width < 2 * thumb.minimumHeight) View.INVISIBLE else View.VISIBLE
            }
        }
        rootView.addView(zoomSlider)

        // The overlay is pinned to all four parent edges and the flash button to the top-left. The
        // slider is centred horizontally at 60% of the width, 30 dp above the bottom. The preview
        // has no constraints and relies on its MATCH_PARENT params.
        ConstraintSet().apply {
            clone(rootView)
            // プレビュー，オーバーレイ
            connect(overlayView.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            connect(overlayView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(overlayView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            connect(overlayView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            // フラッシュ
            connect(flashButton.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            connect(flashButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            // ズームバー
            connect(zoomSlider.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            connect(zoomSlider.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            connect(zoomSlider.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, (30 * activity.resources.displayMetrics.density).toInt())
            constrainPercentWidth(zoomSlider.id, 0.6f)
            applyTo(rootView)
        }
    }

    /**
     * Two listeners split the rotation work. Device tilt changes only the capture rotation, so a
     * still's rotation follows how the device is held. Display rotation changes the preview and
     * analysis rotation and re-centres focus. destroyView removes both.
     */
    private fun initListeners() {
        orientationListener = object : OrientationEventListener(activity) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                // 端末の傾きを90度単位に丸めて撮影画像の回転に反映
                val degrees = (360 - (orientation + 45) / 90 * 90) % 360
                if (degrees == orientationDegrees) return
                orientationDegrees = degrees
                capture?.targetRotation = convertDegreeToRelativeRotation(calcAdjustedRotation(degrees))
            }
        }.apply {
            this.enable()
        }

        val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(i: Int) {
            }

            override fun onDisplayRemoved(i: Int) {
            }

            override fun onDisplayChanged(i: Int) {
                // Only changes to the display showing this view matter; the rotation is that
                // display's quarter-turn value × 90, plus adjustments.
                if (rootView.display.displayId == i) {

                    var rotation = convertDegreeToRelativeRotation(calcAdjustedRotation(rootView.display.rotation * 90))
                    preview?.let {
                        // When the computed rotation equals the preview's current one, the display
                        // rotation is read again 50 ms later and that value is applied with a
                        // focus reset. Otherwise the new rotation is applied at once.
                        if (rotation == it.targetRotation) {
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                rotation = convertDegreeToRelativeRotation(
                                    calcAdjustedRotation(rootView.display.rotation * 90))
                                preview?.targetRotation = rotation
                                analysis?.targetRotation = rotation
                                // 画面回転時はフォーカスを再設定する
                                setAutoFocus()
                            }, 50)
                            return
                        }
                    }
                    preview?.targetRotation = rotation
                    analysis?.targetRotation = rotation
                    // 画面回転時はフォーカスを再設定する
                    setAutoFocus()
                }
            }
        }
        // A null handler delivers callbacks on the calling thread's looper, which is the main
        // thread here.
        displayManager.registerDisplayListener(displayListener, null)
    }

    /**
     * BIZCameraCaptureクラスで使用する定期処理を初期化
     */
    private fun initTasks() {
        // Polls every 100 ms until the preview is streaming, then applies the stored flash state
        // once, so the torch is set only after frames arrive.
        flashTask = Runnable {
            if (previewView.previewStreamState.value == PreviewView.StreamState.STREAMING) {
                // プレビュー画像が描画されたらアイコンを更新する
                updateCameraFlashIcon()
            } else {
                cameraTaskHandler.postDelayed(flashTask, 100)
            }
        }
        cameraTaskHandler.postDelayed(flashTask, 100)

        // Restores centre focus once the preview streams, retrying every 50 ms until then, and
        // stops after finish. Taps, pinches, the slider, layout changes and resetAutoFocus all
        // reschedule this same runnable, removing any pending run first.
        autoFocusTask = Runnable {
            if (!isFinishing.get()) {
                if (previewView.previewStreamState.value == PreviewView.StreamState.STREAMING) {
                    setAutoFocus()
                } else {
                    cameraTaskHandler.postDelayed(autoFocusTask, 50)
                }
            }
        }
        cameraTaskHandler.postDelayed(autoFocusTask, 100)
    }

    /**
     * analyzerに渡されるカメラ画像(ImageProxy)を、viewの中央に縦横比を保って表示したときの画像領域を算出
     * @param cropRect
     * @param rotationDegrees
     * @param view previewViewなど
     * @return view上の画像領域
     **/
    private fun mapBufferImageRectToView(
        cropRect: Rect,
        rotationDegrees: Int,
        view: View
    ): RectF {
        // Computes the width-to-height ratio of the image as shown, swapping sides at 90 or 270
        // degrees. If the view is relatively wider, the image fills the height and is centred
        // horizontally; otherwise it fills the width. For example, a 640×480 crop at 90 degrees
        // gives 0.75, so in a 1080×1920 view the height is 1080 / 0.75 = 1440, the top is 240, and
        // the rect is (0, 240, 1080, 1680).
        val vw = view.width.toFloat()
        val vh = view.height.toFloat()
        val w = cropRect.width()
        val h = cropRect.height()
        val ratio: Float =
            (if (rotationDegrees % 180 == 0) w else h).toFloat() /
                    (if (rotationDegrees % 180 == 0) h else w).toFloat()

        return if(vw / vh > ratio) {
            val rr = ratio * vh
            val l = (vw - rr) / 2.0f
            RectF(l, 0.0f, l + rr, vh)
        } else {
            val rr = vw / ratio
            val t = (vh - rr) / 2.0f
            RectF(0.0f, t, vw, t + rr)
        }
    }

    /**
     * ズーム操作共通内部実装
     * @param scale ズーム倍率
     **/
    private fun updateZoom(scale: Float) {
        // Clamps the scale to [camera minimum, maxZoomRatio], applies it, and moves the slider to
        // match. That slider change is not from the user, so it does not set the zoom again.
        activeCamera?.let {
            val cameraInfo = it.cameraInfo
            val s = maxZoomRatio.coerceAtMost(scale)
                .coerceAtLeast(cameraInfo.zoomState.value!!.minZoomRatio)
            setZoom(s)
            zoomSlider.progress = toProgressFromScale(s)
        }
    }

    /**
     * ズーム倍率を設定し、コールバックを呼び出す
     * @param zoomRatio
     */
    private fun setZoom(zoomRatio: Float) {
        // The listener gets the requested ratio right away; the camera applies the ratio
        // asynchronously.
        activeCamera?.let {
            it.cameraControl.setZoomRatio(zoomRatio)
            onZoomScaleChangedListener?.onZoomScaleChanged(zoomRatio)
        }
    }

    /**
     * Acts only while a tap-focus is active. It clears the tap time, which hides the reticle, and
     * runs autoFocusTask at once instead of waiting for the tap timeout.
     */
    private fun resetAutoFocus() {
        val currentTime = SystemClock.uptimeMillis()
        if (focusTime.get() + TOUCH_FOCUS_TIME_MS > currentTime) {
            focusTime.set(0)
            cameraTaskHandler.removeCallbacks(autoFocusTask)
            cameraTaskHandler.post(autoFocusTask)
        }
    }

    /**
     * AFを設定
     */
    private fun setAutoFocus() {
        // Sets the AF region to a square centred on the sensor's active array, with a side of 20%
        // of the shorter side. For example, 4000×3000 gives side 600 and region (1700, 1200, 2300,
        // 1800). setCaptureRequestOptions clears earlier options, so this also drops the AF mode,
        // AE and AWB regions set by a tap. The view size only gates the call; the region comes
        // from sensor geometry.
        if (activeCamera == null) return
        if (isFinishing.get()) return

        val previewWidth = previewView.width.toFloat()
        val previewHeight = previewView.height.toFloat()

        // don't calculate if not have a view
        val rect = RectF(0f, 0f, previewWidth, previewHeight)
        if (rect.right < rect.left || rect.bottom < rect.top) return
        val camera = activeCamera!!

        // start focus request
        val cameraControl = camera.cameraControl
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraId = Camera2CameraInfo.from(camera.cameraInfo).cameraId
        var characteristics: CameraCharacteristics
        try {
            characteristics = manager.getCameraCharacteristics(cameraId)
            // fetch sensor array geometry for rect setting
            var zoomRect: Rect?
            zoomRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)

            // find auto-focus capabilities to select correct type
            var afType = -1
            val afModes =
                characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                    ?: IntArray(0)
            for (mode in afModes) {
                // prefer modes other than AUTO
                when (mode) {
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE -> afType = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> if (afType == -1) afType =
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                }
            }

            val originalWidth = zoomRect!!.width()
            val originalHeight = zoomRect.height()

            // compute new GDI Rect based on current parameters
            val edgeLength = min( originalWidth * 0.2f, originalHeight * 0.2f).toInt() / 2
            val xc = (originalWidth * 0.5f).toInt()
            val yc = (originalHeight * 0.5f).toInt()
            val cameraRect = Rect(
                max(zoomRect.left, xc - edgeLength), max(zoomRect.top, yc - edgeLength),
                min(zoomRect.right, xc + edgeLength), min(zoomRect.bottom, yc + edgeLength)
            )

            // Metering Rectangleを作成
            var m = MeteringRectangle(cameraRect, MeteringRectangle.METERING_WEIGHT_MAX - 1)
            val meterings = arrayOf(m)

            // update auto-focus region
            Camera2CameraControl.from(cameraControl).apply {
                setCaptureRequestOptions(
                    CaptureRequestOptions.Builder().run {
                        setCaptureRequestOption(CaptureRequest.CONTROL_AF_REGIONS, meterings)
                        this.build()
                    }
                )
            }
        } catch (e: CameraAccessException) {
            // no effective auto-focus, return immediately
            return
        }
    }

    /**
     * フォーカス位置を設定
     * @param focusX px単位
     * @param focusY px単位
     */
    private fun setAutoFocusPoint(focusX: Float, focusY: Float) {
        // Converts the tap into a normalised metering point through the PreviewView, scales it
        // onto the active array, and centres the same 20% square there. For example, a point at
        // (0.25, 0.5) on a 4000×3000 array gives (700, 1200, 1300, 1800). The square is clipped to
        // the array bounds, so it shrinks near an edge.
        if (activeCamera == null) return
        if (isFinishing.get()) return

        val camera = activeCamera!!

        // start focus request
        val cameraControl = camera.cameraControl
        val meteringPointFactory = previewView.meteringPointFactory
        val meteringPoint = meteringPointFactory.createPoint(focusX, focusY)

        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraId = Camera2CameraInfo.from(camera.cameraInfo).cameraId
        var characteristics: CameraCharacteristics? = null
        var zoomRect: Rect? = null
        val afType: Int
        try {
            characteristics = manager.getCameraCharacteristics(cameraId)
            // fetch sensor array geometry for rect setting
            zoomRect =
                characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)

            // find auto-focus capabilities to select correct type
            var af = -1
            val afModes =
                characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: IntArray(0)
            // Continuous-picture focus is preferred over continuous-video and other modes are
            // ignored; if neither is offered, no AF mode is set.
            for (mode in afModes) {
                // prefer modes other than AUTO
                when (mode) {
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE -> af = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> {
                        run {
                            if (af == -1) {
                                af = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                            }
                        }
                    }

                    else -> {}
                }
            }
            afType = af

            // compute new GDI Rect based on current parameters
            val originalWidth = zoomRect!!.width()
            val originalHeight = zoomRect.height()
            val percentH = 0.2f;
            val percentW = 0.2f;
            val edgeLength = min(originalWidth * percentW, originalHeight * percentH).toInt() / 2
            val xc = (originalWidth * meteringPoint.x).toInt()
            val yc = (originalHeight * meteringPoint.y).toInt()
            val cameraRect =
                Rect(
                    max(zoomRect.left, xc - edgeLength), max(zoomRect.top, yc - edgeLength),
                    min(zoomRect.right, xc + edgeLength), min(zoomRect.bottom, yc + edgeLength)
                )

            // create camera Metering Rectangle
            val m = MeteringRectangle(cameraRect, MeteringRectangle.METERING_WEIGHT_MAX - 1)
            val meterings = arrayOf(m)

            // update auto-focus. for now, the same rect is used for all parameters
            Camera2CameraControl.from(cameraControl).apply {
                // The same rectangle drives focus, exposure and white balance, replacing whatever
                // options were set before.
                setCaptureRequestOptions(
                    CaptureRequestOptions.Builder().run {
                        if (afType != -1) setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, afType)
                        setCaptureRequestOption(CaptureRequest.CONTROL_AF_REGIONS, meterings)
                        setCaptureRequestOption(CaptureRequest.CONTROL_AE_REGIONS, meterings)
                        setCaptureRequestOption(CaptureRequest.CONTROL_AWB_REGIONS, meterings)
                        this.build()
                    }
                )
            }
        } catch (e: CameraAccessException) {
            // no effective auto-focus, return immediately
            return
        }
    }

    /**
     * 機種による補正回転角
     * @return 機器依存の回転角
     */
    private fun getCollectionDegree(): Int = when {
        // Two model prefixes get a 180-degree correction; every other model gets 0.
        Build.MODEL.startsWith("BHT-1700") -> 180
        Build.MODEL.startsWith("BHT-1800") -> 180
        else -> 0
    }

    /**
     * @return ディスプレイ回転角 + 調整角 + 機器依存の回転角
     */
    private fun getAdjustRotation(): Int {
        // Reads the default display's rotation constant and converts it to degrees. The sum can
        // exceed 360; convertDegreeToRelativeRotation reduces it later. Returns 0 before a camera
        // is bound.
        if (activeCamera == null)
            return 0
        val displayManager =
            activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
        val rotation = display?.let { it.rotation * 90 } ?: 0
        return if (cameraCaptureParams.sourceType == BIZCameraCaptureParams.SOURCE_TYPE_FRONT_CAMERA) {
            rotation % 360 + _adjustRotation + getCollectionDegree()
        }
        else {
            rotation % 360 + _adjustRotation + getCollectionDegree()
        }
    }

    /**
     * Applies the same sum to a given angle. For example, 90 with adjustment 0 and a 180
     * correction gives 270, which converts to 3.
     */
    private fun calcAdjustedRotation(degree: Int): Int = degree % 360 + _adjustRotation + getCollectionDegree()

    /**
     * 0～360の角度を0～3(90度ごと)に変換。この角度はPreview/Capture/Analysisのsetterに設定する
     */
    fun convertDegreeToRelativeRotation(degree: Int): Int = degree % 360 / 90

    /**
     * Removes listeners and pending tasks first so nothing touches the camera after unbindAll,
     * then cancels the timer. onDismiss must run before resetFunctor, because that reset drops the
     * dismiss listener. The executor is shut down last.
     */
    fun destroyView() {
        orientationListener?.disable()
        val displayManager =
            activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayListener?.let { displayManager.unregisterDisplayListener(it) }
        // Both tasks are created only when initView completes, so these checks let teardown follow
        // a failed setup.
        if (::autoFocusTask.isInitialized)
            cameraTaskHandler.removeCallbacks(autoFocusTask)
        if (::flashTask.isInitialized)
            cameraTaskHandler.removeCallbacks(flashTask)
        cameraProvider?.unbindAll()
        preview = null
        capture = null
        overlayRedrawTimer?.cancel()
        overlayRedrawTimer = null
        onDismissListener?.onDismiss(errorInfo)
        resetFunctor()
        executor.shutdown()
    }

    /**
     * Suspends until the capture callback resumes with a bitmap or null; the continuation resumes
     * on executor. Returns null at once when the capture use case is missing.
     */
    suspend fun capture(): Bitmap? {
        capture ?: return null
        return suspendCoroutine { continuation ->
            capture!!.let { it ->
                val callBack = object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        // Decodes the first plane's bytes as a compressed image, then rotates the
                        // bitmap by the reported degrees so its content is upright; a missing
                        // image gives null.
                        val bmp: Bitmap? = if (image.image != null) {
                            val imageBuffer = image.planes[0].buffer
                            val bytes = ByteArray(imageBuffer.remaining())
                            imageBuffer.get(bytes)
                            var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            if (image.imageInfo.rotationDegrees != 0) {
                                val mtx = Matrix().apply {
                                    postRotate(image.imageInfo.rotationDegrees.toFloat())
                                }
                                bitmap = Bitmap.createBitmap(
                                    bitmap, 0, 0, bitmap.width,
                                    bitmap.height, mtx, true
                                )
                            }
                            bitmap
                        } else null
                        // Closed once the bytes are decoded; the crop below works only on the
                        // bitmap.
                        image.close()

                        var croppedBmp: Bitmap? = bmp
                        if (bmp != null && cameraCaptureParams.hasCaptureAreaMargin()) {
                            val rectWidth = 1.0f - (
                                    cameraCaptureParams.captureAreaMarginLeft + cameraCaptureParams.captureAreaMarginRight)
                            val rectHeight = 1.0f - (
                                    cameraCaptureParams.captureAreaMarginTop + cameraCaptureParams.captureAreaMarginBottom)
                            if (0.0f < rectWidth && rectWidth <= 1.0f
                                    && 0.0f < rectHeight && rectHeight <= 1.0f) {
                                // 撮影範囲を指定 撮影範囲が画像端を超える場合は画像端までに切り詰める
                                val origWidth = bmp.width
                                val origHeight = bmp.height
                                // Margins are fractions of the rotated bitmap, and for the front
                                // camera x is mirrored so the right margin sets the offset. With
                                // width 4000 and margins L 0.1, R 0.2, the crop width is 2800. x
                                // is 400 for the back camera and 4000 × (1 − 0.1 − 0.7) = 800 for
                                // the front.
                                val x = if (cameraCaptureParams.sourceType == BIZCameraCaptureParams.SOURCE_TYPE_FRONT_CAMERA)
                                    (origWidth * (1 - cameraCaptureParams.captureAreaMarginLeft - rectWidth)).roundToInt()
                                else
                                    (origWidth * cameraCaptureParams.captureAreaMarginLeft).roundToInt()
                                val y = (origHeight * cameraCaptureParams.captureAreaMarginTop).roundToInt()
                                // Width and height are cut back so the crop never extends past the
                                // bitmap edge.
                                val w = min((origWidth * rectWidth).roundToInt(), origWidth - x)
                                val h = min((origHeight * rectHeight).roundToInt(), origHeight - y)

                                croppedBmp = Bitmap.createBitmap(bmp, x, y, w, h)
                            }
                        }

                        continuation.resume(croppedBmp)
                    }

                    // Errors are logged and resolve the call with null rather than throwing.
                    override fun onError(exception: ImageCaptureException) {
                        Log.e("BBAI", exception.message ?: "Capture image error!")
                        super.onError(exception)
                        continuation.resume(null)
                    }
                }
                it.takePicture(executor, callBack)
            }
        }
    }

    /**
     * Sets the button text and, when a camera is bound, the torch from the stored flag.
     */
    private fun updateCameraFlashIcon() {
        // FLASH OFFのアイコンはアイコンに斜線を入れて対応
        val icon = getFlashIconString(cameraCaptureParams.cameraFlash)
        flashButton.text = icon

        activeCamera?.let {
            it.cameraControl.enableTorch(cameraCaptureParams.cameraFlash)
        }
    }

    /**
     * compareAndSet makes the finish request happen only once, whichever variant runs first.
     */
    private fun postFinish() {
        if (isFinishing.compareAndSet(false, true)) {
            cameraCaptureInterface?.doFinish()
        }
    }

    /**
     * Only the first caller stores its error, so later failures cannot overwrite the reason passed
     * to onDismiss.
     */
    private fun postFinish(category: String, errorCode: Int, logMessage: String) {
        if (isFinishing.compareAndSet(false, true)) {
            errorInfo = arrayOf(category, errorCode, logMessage)
            cameraCaptureInterface?.doFinish()
        }
    }

    /**
     * Maps the size option to a target resolution and an aspect flag: 1 for 16:9, 0 otherwise. The
     * high option picks the camera's largest JPEG output size by area and returns from the
     * function directly inside the lambdas. Without a camera id, map or size, or when access
     * fails, it falls back to 3840×2160 at 16:9.
     */
    private fun getCameraSizeAndAspectFromOption(params: BIZCameraCaptureParams): Pair<Size, Int> {
        return when (CameraSize.fromValue(params.cameraSize)) {
            CameraSize.CAMERA_SIZE_LOW -> Size(192, 144) to 0
            CameraSize.CAMERA_SIZE_MEDIUM -> Size(480, 360) to 0
            CameraSize.CAMERA_SIZE_HIGH -> {
                val maxSize = Size(3840, 2160)
                val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                try {
                    val cameraId =
                        BIZMediaRecorderUtil.getCameraId(manager, cameraCaptureParams.sourceType)

                    cameraId?.let { camId ->
                        val characteristics = manager.getCameraCharacteristics(camId)
                        characteristics.let { cam ->
                            // element stream configurationを探索しJPEGに対応するstream configurationを取得
                            cam.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.let { c ->
                                // JPEGイメージ画像が出力されるのか確認する
                                c.getOutputSizes(ImageFormat.JPEG)?.let { sizes ->
                                    // 最大画面サイズとその種類を確認する
                                    sizes.maxByOrNull {
                                        it.width * it.height
                                    }?.let { max ->
                                        return max to size2Ratio(max)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: CameraAccessException) {
                }

                maxSize to 1
            }
            CameraSize.CAMERA_SIZE_352x288 -> Size(360, 270) to 0
            CameraSize.CAMERA_SIZE_640x480 -> Size(640, 480) to 0
            CameraSize.CAMERA_SIZE_1280x720 -> Size(1280, 720) to 1
            CameraSize.CAMERA_SIZE_1920x1080 -> Size(1920, 1080) to 1
            CameraSize.CAMERA_SIZE_3840x2160 -> Size(3840, 2160) to 1
        }
    }

    /**
     * Integer test for 16:9. 1920×1080 gives 1920 × 9 / 16 = 1080, so 1; 4000×3000 gives 2250, so
     * 0.
     */
    private fun size2Ratio(resolution: Size): Int = if (resolution.width * 9 / 16 == resolution.height) 1 else 0

    /**
     * ImageAnalysis.Analyzerのメンバ関数
     * @param image ImageProxy
     */
    override fun analyze(image: ImageProxy) {
        // Only the crop rect and rotation are needed, so the frame is closed at once, which lets
        // analysis deliver the next one. The mapping runs on the UI thread because it reads
        // previewView's size and feeds onDraw.
        val cropRect = image.cropRect
        val rotation = image.imageInfo.rotationDegrees
        image.close()
        activity.runOnUiThread {
            imageRectInPreview = mapBufferImageRectToView(cropRect, rotation, previewView)
        }
    }
}
