/*
 * Draws the scanner overlay: it dims everything outside the scan rectangle, outlines that
 * rectangle, and draws guide lines, recently detected code frames and the touch area. A timer
 * invalidates the view every 100 ms. Each onDraw then reads the shared InternalState (detect time,
 * bitmap size, frame lists, touch area) and the current params. Normalized rectangles are mapped
 * onto the canvas with the same center-crop used to fill the view with the camera bitmap. A
 * CustomDrawInterface can take over drawing entirely, and dispose must be called to stop the timer
 * thread.
 */
package jp.co.galmemex.bizsd.codescanner.detail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.os.SystemClock
import android.view.View
import java.util.Timer
import java.util.TimerTask
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerParams
import jp.co.galmemex.bizsd.codescanner.SOURCE_TYPE_FRONT_CAMERA

/**
 * Built on the application context. The params can be swapped later, while the state object is
 * shared with the scanner that writes to it.
 */
internal class OverlayView(context: Context, private var params: BIZCodeScannerParams, private val state: BIZCodeScanner.InternalState) : View(context.applicationContext) {

    /**
     * Assigned in init, so it is ready before the first onDraw.
     */
    private lateinit var drawInfo: DrawInfo
    /**
     * When null, only the built-in drawing below is used.
     */
    private var itf: CustomDrawInterface? = null

    /**
     * Runs on its own background thread until dispose cancels it.
     */
    private val redrawTimer: Timer

    /**
     * onDraw reads params on every pass, so the new values are used from the next redraw.
     */
    fun setScannerParam(params: BIZCodeScannerParams) {
        this.params = params
    }

    /**
     * Any exception from cancel is swallowed, so dispose never throws.
     */
    fun dispose() {
        try {
            redrawTimer.cancel()
        } catch (e: Exception) {

        }
    }

    /**
     * Passing null restores the default drawing.
     */
    fun setCustomDrawInterface(drawItf: CustomDrawInterface?) {
        this.itf = drawItf
    }

    init {
        // 100ms間隔で再描画するタイマー
        redrawTimer = Timer()
        // Ticks first after 100 ms and then every 100 ms, so frames fade out by age even when no
        // new detection arrives. postInvalidate is used because run executes off the UI thread.
        redrawTimer.schedule(object : TimerTask() {
            override fun run() {
                postInvalidate()
            }
        }, 100, 100)

        id = generateViewId()
        // Clears the will-not-draw flag so that onDraw is called.
        setWillNotDraw(false)
        drawInfo = DrawInfo(context)
    }

    /**
     * Returning true from onDraw skips all built-in drawing for that pass. The implementation
     * receives the computed detecting flag and the shared DrawInfo.
     */
    internal interface CustomDrawInterface {
        fun onDraw(canvas: Canvas, isDetecting: Boolean, drawInfo: DrawInfo): Boolean
    }

    /**
     * Paints are built once and reused. Stroke widths are in dp times density, so with density 3
     * the white mask border is 6 px and the green one is 4*2*3 = 24 px.
     */
    internal class DrawInfo(context: Context) {
        val density: Float
        /**
         * Starts at -1 so the first draw never matches a real canvas width.
         */
        var oldWidth: Int
        var oldHeight: Int
        /**
         * Detecting flag from the last pass that rebuilt the mask. It picks between green and
         * white for the border and the guide lines.
         */
        var isDetecting: Boolean// draw時の状態
        val maskPath: Path
        val maskBorderPaint: Paint
        val maskBorderGreenPaint: Paint
        val codeFrameGreenPaint: Paint
        val codeFrameWhitePaint: Paint
        val codeFrameBluePaint: Paint
        val touchAreaRedPaint: Paint
        val scanAreaLineGreenPaint: Paint
        /**
         * Scratch rectangle reused for every frame drawn, so nothing is allocated per rectangle.
         */
        val stretchedCodeFrame: RectF

        init {
            this.isDetecting = false
            density = context.resources.displayMetrics.density
            oldWidth = -1
            oldHeight = -1
            maskPath = Path()
            maskBorderPaint = Paint()
            maskBorderPaint.style = Paint.Style.STROKE
            maskBorderPaint.color = Color.WHITE
            maskBorderPaint.strokeWidth = 2 * density
            maskBorderPaint.isAntiAlias = true
            maskBorderGreenPaint = Paint()
            maskBorderGreenPaint.style = Paint.Style.STROKE
            maskBorderGreenPaint.color = Color.GREEN
            maskBorderGreenPaint.strokeWidth = 4 * 2 * density
            maskBorderGreenPaint.isAntiAlias = true
            codeFrameGreenPaint = Paint()
            codeFrameGreenPaint.style = Paint.Style.STROKE
            codeFrameGreenPaint.color = Color.GREEN
            codeFrameGreenPaint.strokeWidth = 3 * density
            codeFrameGreenPaint.isAntiAlias = true
            codeFrameWhitePaint = Paint()
            codeFrameWhitePaint.style = Paint.Style.STROKE
            codeFrameWhitePaint.color = Color.WHITE
            codeFrameWhitePaint.strokeWidth = 3 * density
            codeFrameWhitePaint.isAntiAlias = true
            codeFrameBluePaint = Paint()
            codeFrameBluePaint.style = Paint.Style.STROKE
            codeFrameBluePaint.color = Color.BLUE
            codeFrameBluePaint.strokeWidth = 3 * density
            codeFrameBluePaint.isAntiAlias = true
            touchAreaRedPaint = Paint()
            touchAreaRedPaint.style = Paint.Style.STROKE
            touchAreaRedPaint.color = Color.RED
            touchAreaRedPaint.strokeWidth = 3 * density
            touchAreaRedPaint.isAntiAlias = true
            scanAreaLineGreenPaint = Paint()
            scanAreaLineGreenPaint.style = Paint.Style.STROKE
            scanAreaLineGreenPaint.color = Color.GREEN
            scanAreaLineGreenPaint.strokeWidth = 2 * density
            scanAreaLineGreenPaint.isAntiAlias = true
            stretchedCodeFrame = RectF()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val detectTime = state.detectTime.get()
        // A detectTime of 0 means nothing has been detected. Otherwise the overlay counts as
        // detecting for DISPLAY_FRAME_DURATION ms after that time.
        val isDetecting = detectTime != 0L && detectTime + DISPLAY_FRAME_DURATION > SystemClock.uptimeMillis()
        if (itf?.onDraw(canvas, isDetecting, drawInfo) == true) {
            return
        }
        val fl_width = canvas.width
        val fl_height = canvas.height
        var offsetX = 0
        var offsetY = 0
        var bm_width = fl_width
        var bm_height = fl_height
        // Fits the bitmap by center-crop. For a 1280x720 bitmap on a 1080x1920 canvas, 1.78 >
        // 0.56, so bm_height = 1920 and bm_width = 3413. That gives offsetX = (3413 - 1080) / 2 =
        // 1166. With either bitmap size 0, the canvas size is used with no offset.
        if (0 != state.originalBitmapWidth.get() && 0 != state.originalBitmapHeight.get()) {
            val ratio_bm = state.originalBitmapWidth.get().toFloat() / state.originalBitmapHeight.get().toFloat()
            val ratio_fl = fl_width.toFloat() / fl_height.toFloat()
            if (ratio_bm > ratio_fl) {
                // fillHeight 左右クロップ
                bm_height = fl_height;
                // Adding 0.5 before toInt rounds the positive width to the nearest pixel.
                bm_width = (fl_height.toFloat() * state.originalBitmapWidth.get() / state.originalBitmapHeight.get() + 0.5f).toInt()
                offsetX = (bm_width - fl_width) / 2
            } else {
                // fillWidth 上下クロップ
                bm_width = fl_width;
                bm_height = (fl_width.toFloat() * state.originalBitmapHeight.get() / state.originalBitmapWidth.get() + 0.5f).toInt()
                offsetY = (bm_height - fl_height) / 2

            }
        }
        // 幅が同じで高さだけが変わり、検出状態も同じ場合は更新しない
        if (fl_width != drawInfo.oldWidth || fl_height == drawInfo.oldHeight || drawInfo.isDetecting != isDetecting) {
            drawInfo.oldWidth = fl_width
            drawInfo.oldHeight = fl_height
            drawInfo.isDetecting = isDetecting

            // Scan rectangle in canvas pixels. It may be empty.
            val margin = applyScanAreaMarginToCanvas(fl_width.toFloat(), fl_height.toFloat())

            // スキャン領域のマスクパス
            drawInfo.maskPath.reset()
            // An empty rectangle leaves the path empty, which turns off the dimming below.
            if (!margin.isEmpty) {
                drawInfo.maskPath.addRect(margin, Path.Direction.CCW)
            }

            // Guide lines need active scanning, no touch-scan mode and a non-empty rectangle. At
            // least one fraction must lie strictly between 0 and 1.
            if (state.isScanning.get() &&
                    !params.isTouchScanAreaMode &&
                    !margin.isEmpty &&
                    ((0.0f < params.scanAreaLineHorizontal && params.scanAreaLineHorizontal < 1.0f) ||
                            (0.0f < params.scanAreaLineVertical && params.scanAreaLineVertical < 1.0f))) {
                val scanAreaLinePaint = if (drawInfo.isDetecting)drawInfo.scanAreaLineGreenPaint else drawInfo.maskBorderPaint
                // The line sits at a fraction of the rectangle height. With top 200, height 800
                // and fraction 0.5, y = 600.
                if (0.0f < params.scanAreaLineHorizontal && params.scanAreaLineHorizontal < 1.0f) {
                    // 水平線を描画
                    canvas.drawLine(
                            margin.left,
                            margin.top + margin.height() * params.scanAreaLineHorizontal,
                            margin.right,
                            margin.top + margin.height() * params.scanAreaLineHorizontal,
                            scanAreaLinePaint)
                }
                if (0.0f < params.scanAreaLineVertical && params.scanAreaLineVertical < 1.0f) {
                    // 垂直線を描画
                    canvas.drawLine(
                            margin.left + margin.width() * params.scanAreaLineVertical,
                            margin.top,
                            margin.left + margin.width() * params.scanAreaLineVertical,
                            margin.bottom,
                            scanAreaLinePaint)
                }
            }
        }

        // 範囲外を薄暗くする
        if (!drawInfo.maskPath.isEmpty && state.isScanning.get()) {
            // save and restore limit the clip to the dimming only, so the border drawn afterwards
            // is not clipped away.
            canvas.save()
            // clipOutPath exists from API 26. Older versions get the same outside-the-path clip
            // through Region.Op.DIFFERENCE.
            if (Build.VERSION.SDK_INT >= 26) {
                canvas.clipOutPath(drawInfo.maskPath)
            } else {
                canvas.clipPath(drawInfo.maskPath, Region.Op.DIFFERENCE)
            }
            // An alpha of 0xb2 (178 of 255) darkens the outside by about 70 %.
            canvas.drawColor(Color.argb(0xb2, 0, 0, 0))
            canvas.restore()
            canvas.drawPath(drawInfo.maskPath, if (drawInfo.isDetecting)drawInfo.maskBorderGreenPaint else drawInfo.maskBorderPaint)
        }

        // One timestamp is shared by both frame loops, so they judge expiry against the same
        // instant.
        val now = SystemClock.uptimeMillis()

        // 重複検出コードフレームの描画
        if (params.isShowDuplicatedMode) {
            // Walks from the newest entry backwards; first holds its time and second its
            // normalized rectangles. The loop stops at the first expired entry, so it relies on
            // entries being appended in time order.
            val iter = state.dupCodeFrames.listIterator(state.dupCodeFrames.size)
            while (iter.hasPrevious()) {
                val rframes = iter.previous()
                if (now > rframes.first + DISPLAY_FRAME_DURATION.toLong()) break
                for (rect in rframes.second) {
                    // The front camera is mirrored horizontally. A rect spanning x 0.1 to 0.3
                    // becomes 0.7 to 0.9.
                    if (params.sourceType == SOURCE_TYPE_FRONT_CAMERA) {
                        // sourceType 3 は左右反転させる
                        drawInfo.stretchedCodeFrame.set(1f - rect.right, rect.top, 1f - rect.left, rect.bottom)
                    } else {
                        drawInfo.stretchedCodeFrame.set(rect)
                    }
                    // Scales to the cropped bitmap size, then shifts by the crop offset. With the
                    // numbers above, x 0.5 becomes 1706.5 - 1166 = 540.5.
                    drawInfo.stretchedCodeFrame.left *= bm_width.toFloat()
                    drawInfo.stretchedCodeFrame.right *= bm_width.toFloat()
                    drawInfo.stretchedCodeFrame.top *= bm_height.toFloat()
                    drawInfo.stretchedCodeFrame.bottom *= bm_height.toFloat()
                    drawInfo.stretchedCodeFrame.offset(-offsetX.toFloat(), -offsetY.toFloat())
                    // Duplicates are drawn in blue with a diagonal cross, unlike normal frames.
                    canvas.drawRect(drawInfo.stretchedCodeFrame, drawInfo.codeFrameBluePaint)
                    // X
                    canvas.drawLine(drawInfo.stretchedCodeFrame.left, drawInfo.stretchedCodeFrame.top, drawInfo.stretchedCodeFrame.right, drawInfo.stretchedCodeFrame.bottom, drawInfo.codeFrameBluePaint)
                    canvas.drawLine(drawInfo.stretchedCodeFrame.right, drawInfo.stretchedCodeFrame.top, drawInfo.stretchedCodeFrame.left, drawInfo.stretchedCodeFrame.bottom, drawInfo.codeFrameBluePaint)

                }
            }
        }

        // 通常検出コードフレームの描画
        var isLatest = true // 最新のフレーム（緑色で描く）
        // Same newest-first walk as above. Only the newest unexpired entry is green.
        val iter = state.codeFrames.listIterator(state.codeFrames.size)
        while (iter.hasPrevious()) {
            val rframes = iter.previous()
            if (now > rframes.first + DISPLAY_FRAME_DURATION.toLong()) break
            val paint = if (isLatest) drawInfo.codeFrameGreenPaint else drawInfo.codeFrameWhitePaint
            for (rect in rframes.second) {
                if (params.sourceType == SOURCE_TYPE_FRONT_CAMERA) {
                    // sourceType 3 は左右反転させる
                    drawInfo.stretchedCodeFrame.set(1 - rect.right, rect.top, 1 - rect.left, rect.bottom)
                } else {
                    drawInfo.stretchedCodeFrame.set(rect)
                }
                drawInfo.stretchedCodeFrame.left *= bm_width.toFloat()
                drawInfo.stretchedCodeFrame.right *= bm_width.toFloat()
                drawInfo.stretchedCodeFrame.top *= bm_height.toFloat()
                drawInfo.stretchedCodeFrame.bottom *= bm_height.toFloat()
                drawInfo.stretchedCodeFrame.offset(-offsetX.toFloat(), -offsetY.toFloat())
                canvas.drawRect(drawInfo.stretchedCodeFrame, paint)
            }
            // Every entry after the first is drawn in white.
            isLatest = false
        }

        // タッチ領域の描画
        if (state.touchArea.get().width() > 0 && state.touchArea.get().height() > 0) {
            // A time of 0 or less keeps the touch area visible with no expiry. Otherwise it shows
            // for that many seconds after touchTime, so 1.5 gives 1500 ms.
            if (0.0f >= params.touchAreaDetectTime || (state.touchTime.get() + (params.touchAreaDetectTime * 1000).toLong() > now)) {
                // Scaled and offset the same way as the code frames.
                drawInfo.stretchedCodeFrame.set(state.touchArea.get())
                drawInfo.stretchedCodeFrame.left *= bm_width.toFloat()
                drawInfo.stretchedCodeFrame.right *= bm_width.toFloat()
                drawInfo.stretchedCodeFrame.top *= bm_height.toFloat()
                drawInfo.stretchedCodeFrame.bottom *= bm_height.toFloat()
                drawInfo.stretchedCodeFrame.offset(-offsetX.toFloat(), -offsetY.toFloat())
                // The touch area is drawn only while scanning.
                if (state.isScanning.get()) {
                    canvas.drawRect(drawInfo.stretchedCodeFrame, drawInfo.touchAreaRedPaint)
                }
            }
        }
    }

    /**
     * Margins are fractions of the canvas. With width 1000, a left margin of 0.1 and a right
     * margin of 0.2 give left = 100 and right = 800. Without margins the whole canvas is the scan
     * area.
     */
    private fun applyScanAreaMarginToCanvas(canvasWidth: Float, canvasHeight: Float): RectF {
        val margin = RectF()
        if (params.hasScanAreaMargin()) {
            // Clamping keeps the rectangle inside the canvas even when a margin is negative.
            margin.left = Math.max(0.0f, params.scanAreaMarginLeft * canvasWidth)
            margin.top = Math.max(0.0f, params.scanAreaMarginTop * canvasHeight)
            margin.right = Math.min(canvasWidth, (1.0f - params.scanAreaMarginRight) * canvasWidth)
            margin.bottom = Math.min(canvasHeight, (1.0f - params.scanAreaMarginBottom) * canvasHeight)
            // A zero-area or inverted rectangle is made empty, so no mask and no guide lines are
            // drawn.
            if (margin.top >= margin.bottom || margin.left >= margin.right) margin.setEmpty()
        } else {
            margin.left = 0f
            margin.top = 0f
            margin.right = canvasWidth
            margin.bottom = canvasHeight
        }
        return margin
    }
}
