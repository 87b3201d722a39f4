/*
 * Checks BIZCameraCapture and BIZCameraView against a picture placed in CameraStandIn.image: how a
 * capture is cropped, how it is mirrored for the front camera, the zoom limits, the tap-to-focus
 * region and one-shot previews. Each capture gets dismiss, started and zoom listeners wrapping
 * NativeFunctors 2, 1 and 3, and ShadowNativeFunctor records their calls and disposals. setUp
 * clears that record and builds a new activity. open() sets the capture's view as content and
 * idles the main looper, so start-up callbacks have run before any assert.
 */
package jp.co.galmemex.bizsd.widget

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.view.PreviewView
import androidx.fragment.app.FragmentActivity
import camera.CameraStandIn
import dalrira.NativeFunctor
import engine.ShadowNativeFunctor
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import jp.co.galmemex.bizsd.v1.R
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import dalrira.impl.jp.co.opst.bizsd.widget.BIZCameraCapture_OnCameraStartedListener as StartedBridge
import dalrira.impl.jp.co.opst.bizsd.widget.BIZCameraCapture_OnDismissListener as DismissBridge
import dalrira.impl.jp.co.opst.bizsd.widget.BIZCameraCapture_OnZoomScaleChangedListener as ZoomBridge
import dalrira.impl.jp.co.opst.bizsd.widget.BIZCameraView_OnOneShotPreviewCallback as PreviewBridge

@RunWith(RobolectricTestRunner::class)
class BIZCameraCaptureTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var activity: FragmentActivity
    private var finishes = 0
    /**
     * Counts doFinish calls and declines every key event.
     */
    private val engine = object : BIZCameraCapture.BIZCameraCaptureInterface {
        override fun doFinish() { finishes++ }
        override fun onKeyEvent(code: Int, event: KeyEvent?) = false
    }

    @Before
    fun setUp() {
        // The functor record is global, so without this reset calls from an earlier test would be
        // counted here.
        ShadowNativeFunctor.reset()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /** What the camera sees, 320x160: red, with a band of rows 32..143 that is green, blue, then yellow from x 32, 96, 224 to 288. */
    private fun showToCamera() {
        // Row i / 320 and column i % 320 of a row-major 320x160 picture. The band spans x 32..287,
        // which is exactly a 0.1 margin of 320 on each side.
        val pixels = IntArray(320 * 160) { i ->
            val x = i % 320
            when {
                i / 320 !in 32 until 144 -> Color.RED
                x < 32 -> Color.RED
                x < 96 -> Color.GREEN
                x < 224 -> Color.BLUE
                x < 288 -> Color.YELLOW
                else -> Color.RED
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, 320, 160, Bitmap.Config.ARGB_8888)
        // PNG is lossless, so the file keeps the exact colours written above.
        CameraStandIn.image = folder.newFile().also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /**
     * Functor numbers are fixed: 1 started, 2 dismiss, 3 zoom. The asserts read calls back by
     * these numbers.
     */
    private fun open(params: BIZCameraCaptureParams) =
        BIZCameraCapture(engine, DismissBridge(NativeFunctor(2L)), StartedBridge(NativeFunctor(1L)), ZoomBridge(NativeFunctor(3L)), params)
            .also { activity.setContentView(it.initView(activity, activity)); shadowOf(Looper.getMainLooper()).idle() }

    private fun assertColor(expected: Int, bmp: Bitmap, x: Int, y: Int) {
        val c = bmp.getPixel(x, y)
        // Sums the absolute red, green and blue differences, ignoring alpha. Any pixel within 60
        // of the expected colour passes.
        val d = abs(Color.red(c) - Color.red(expected)) + abs(Color.green(c) - Color.green(expected)) + abs(Color.blue(c) - Color.blue(expected))
        assertTrue("pixel ($x, $y) is ${Integer.toHexString(c)}", d < 60)
    }

    @Test
    fun captureGivesTheFrameCroppedToTheMarginsMirroredForTheFrontCamera() {
        showToCamera()
        val params = BIZCameraCaptureParams().apply {
            // For 320x160 these margins leave 320 × 0.6 = 192 columns from x 32 and 160 × 0.7 =
            // 112 rows from y 32, that is x 32..223 and y 32..143.
            captureAreaMarginLeft = 0.1f; captureAreaMarginRight = 0.3f; captureAreaMarginTop = 0.2f; captureAreaMarginBottom = 0.1f
        }
        val capture = open(params)
        // The started listener was called once, with a single null argument.
        assertEquals(listOf<Any?>(null), ShadowNativeFunctor.paramsOf(1L))

        val back = runBlocking { capture.capture() }!!
        assertEquals(192 to 112, back.width to back.height)
        // Crop (2, 2) is picture (34, 34), inside the green columns 32..95. Crop (189, 109) is
        // picture (221, 141), inside the blue columns 96..223.
        assertColor(Color.GREEN, back, 2, 2)
        assertColor(Color.BLUE, back, 189, 109)

        capture.finish()
        // finish() reaches the engine's doFinish exactly once.
        assertEquals(1, finishes)
        capture.destroyView()
        // Dismiss runs only on destroyView, with one null argument, and all three functors are
        // released.
        assertArrayEquals(arrayOf<Any?>(null), ShadowNativeFunctor.paramsOf(2L).single() as Array<*>)
        assertTrue(ShadowNativeFunctor.disposed.containsAll(listOf(1L, 2L, 3L)))

        params.sourceType = BIZCameraCaptureParams.SOURCE_TYPE_FRONT_CAMERA
        val front = runBlocking { open(params).capture() }!!
        assertEquals(192 to 112, front.width to front.height)
        // These colours match the band read with the left and right margins swapped: from x 96
        // (0.3 of 320) to 288. Crop (2, 2) is then picture (98, 34), blue, and (189, 109) is (285,
        // 141), yellow.
        assertColor(Color.BLUE, front, 2, 2)
        assertColor(Color.YELLOW, front, 189, 109)

        // A top margin of 2.5 rows rounds both the top and the height up: the area ends at the picture's edge
        params.captureAreaMarginTop = 1 / 64f; params.captureAreaMarginBottom = 0f
        // The capture runs on another thread with a 10-second bound, so a hang fails with
        // TimeoutException rather than stalling the run.
        val edge = open(params).let { CompletableFuture.supplyAsync { runBlocking { it.capture() } }.get(10, TimeUnit.SECONDS) }!!
        assertEquals(192 to 157, edge.width to edge.height)
    }

    @Test
    fun whenTheCameraCannotStartTheErrorReachesDismiss() {
        CameraStandIn.image = null
        // low size: the high one asks camera2 for a camera id, and BIZMediaRecorderUtil.getCameraId throws where there is none
        val capture = open(BIZCameraCaptureParams().apply { cameraSize = 0 })

        // With no picture the camera fails during open(), and the engine is already finished by
        // the time open() returns.
        assertEquals(1, finishes)
        assertTrue(ShadowNativeFunctor.paramsOf(1L).isEmpty())
        capture.destroyView()
        val dismissed = ShadowNativeFunctor.paramsOf(2L).single() as Array<*>
        // The error reaches dismiss only when destroyView runs, and its third item is the
        // localised unable-to-start message.
        assertArrayEquals(arrayOf<Any?>("RTM", 46, activity.getString(R.string.scanner_service_unable_start)), dismissed.single() as Array<*>)
    }

    @Test
    fun zoomStaysBetweenTheCameraMinimumAndTheMaximumScaleCappedByTheCamera() {
        showToCamera()
        val capture = open(BIZCameraCaptureParams().apply { maxScale = 12f; initialZoom = 3f; showZoomBar = true })
        val bar = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
            .let { root -> (0 until root.childCount).map(root::getChildAt).filterIsInstance<SeekBar>().single() }
        val zooms = { ShadowNativeFunctor.paramsOf(3L).map { (it as Array<*>).single() } }
        // The initial zoom is reported once, at start-up.
        assertEquals(listOf<Any?>(3f), zooms())

        capture.setZoomRatio(100f)
        // The assert expects 8, below the requested maxScale of 12, so the camera's own maximum is
        // the bound here. The bar sits at 100 at that maximum.
        assertEquals(8f, zooms().last())
        assertEquals(100, bar.progress)
        capture.setZoomRatio(0.2f)
        // 0.2 is raised to 1, the camera minimum, and the bar sits at 0 there.
        assertEquals(1f, zooms().last())
        assertEquals(0, bar.progress)
    }

    @Test
    fun tapToFocusSetsTheFocusRegionAroundTheTappedPointOfTheSensor() {
        showToCamera()
        open(BIZCameraCaptureParams())
        val preview = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
            .let { root -> (0 until root.childCount).map(root::getChildAt).filterIsInstance<PreviewView>().single() }
        // A quarter of the preview's width and height. With the picture as the sensor, that is
        // (80, 40).
        val (x, y) = preview.width / 4f to preview.height / 4f
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { preview.dispatchTouchEvent(MotionEvent.obtain(now, now, it, x, y, 0)) }

        // The sensor is the 320x160 picture: a box of a fifth of its short side around (80, 40)
        val options = Camera2CameraControl.from(CameraStandIn.camera!!.cameraControl).captureRequestOptions
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, options.getCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE))
        // A fifth of the short side 160 is 32, or 16 each way: x 64..96 and y 24..56. The region
        // weight is one below the maximum, and focus mode is continuous picture.
        assertArrayEquals(arrayOf(MeteringRectangle(Rect(64, 24, 96, 56), MeteringRectangle.METERING_WEIGHT_MAX - 1)),
            options.getCaptureRequestOption(CaptureRequest.CONTROL_AF_REGIONS))
    }

    @Test
    fun theCameraViewAnswersAOneShotPreviewWithThePreviewItShowsElseNull() {
        showToCamera()
        BIZCameraView.initialize(activity)
        // The asserts below rely on initialize() having run first, since getInstance is then
        // expected to return a non-null view.
        val cameraView = BIZCameraView.getInstance(activity)!!
        activity.setContentView(cameraView)
        val ask = {
            cameraView.setOneShotPreviewCallback(PreviewBridge(NativeFunctor(4L)))
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowNativeFunctor.paramsOf(4L).last() as Array<*>).single() as Bitmap?
        }
        // With no capture view inside, the one-shot callback is answered with null.
        assertEquals(null, ask())

        // Null listeners are accepted here; the listener bridges are not needed to show a preview.
        cameraView.addView(BIZCameraCapture(engine, null, null, null, BIZCameraCaptureParams()).initView(activity, activity))
        shadowOf(Looper.getMainLooper()).idle()
        val shown = ask()!!
        // The centre of the 320x160 picture is (160, 80), inside the blue band. The corner lies in
        // the red border.
        assertColor(Color.BLUE, shown, shown.width / 2, shown.height / 2)
        assertColor(Color.RED, shown, 1, 1)
        // Each setOneShotPreviewCallback is answered once, so the two asks give exactly two calls.
        assertEquals(2, ShadowNativeFunctor.paramsOf(4L).size)
    }
}
