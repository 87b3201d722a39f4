/*
 * Robolectric tests that drive the code scanner through its fragment, its dialog fragment and its
 * embeddable view, with camera frames taken from an image that showToCamera draws with ZXing.
 * Engine-side callbacks are NativeFunctor ids wrapped in bridge listeners: id 1 receives scan
 * results and id 2 receives the dismissal. ShadowNativeFunctor keeps the shared record: the answer
 * each id returns, the parameters it was called with (paramsOf) and the ids that were disposed.
 * Scanning runs off the main thread, so pumpUntil alternates idling the main looper with real
 * sleeps. CameraStandIn.framesClosed counts frames, and the tests wait on it to let several more
 * frames pass before asserting that nothing else arrived.
 */
package jp.co.galmemex.bizsd.codescanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import camera.CameraStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import dalrira.NativeFunctor
import engine.ShadowNativeFunctor
import java.io.File
import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.codescanner.OnCodeScannedListener.Action
import jp.co.galmemex.bizsd.codescanner.ui.BIZCodeScannerDialogFragment
import jp.co.galmemex.bizsd.codescanner.ui.BIZCodeScannerFragment
import jp.co.galmemex.bizsd.codescanner.ui.BIZCodeScannerView
import jp.co.galmemex.bizsd.v1.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLegacyCanvas
import dalrira.impl.jp.co.opst.bizsd.codescanner.OnCodeScannedListener as CodeScannedBridge
import dalrira.impl.jp.co.opst.bizsd.codescanner.OnDismissListener as DismissBridge

@RunWith(RobolectricTestRunner::class)
class BIZCodeScannerTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the code
     * image never outlives its test.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        // A bare FragmentActivity with a FrameLayout carrying root_fragment_container gives the
        // scanner fragments and views the host id they attach to without starting MainActivity.
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity).apply { id = R.id.root_fragment_container })
    }

    /** Writes the code, and the codes below it, as the image file the camera stand-in shows. */
    private fun showToCamera(format: BarcodeFormat, text: String, width: Int, height: Int, vararg below: String) {
        val matrices = (listOf(text) + below).map { MultiFormatWriter().encode(it, format, width, height) }
        val bitmap = Bitmap.createBitmap(matrices[0].width, matrices.sumOf { it.height }, Bitmap.Config.ARGB_8888)
        matrices.forEachIndexed { i, matrix ->
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                bitmap.setPixel(x, i * height + y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        // newFile throws if code.png already exists, so each test may call showToCamera only once.
        val file = folder.newFile("code.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        CameraStandIn.image = file
    }

    /**
     * Polls the condition against a 20 s wall-clock deadline; each round runs due main-looper
     * tasks, then sleeps 10 ms so the scanner threads can progress, and check throws
     * IllegalStateException("timed out") on expiry.
     */
    private fun pumpUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Answering Finish from listener 1 ends the scan after the first result, so listener 1 must
     * get exactly one result, dismissal 2 must get a single null, and both functors must be
     * disposed.
     */
    @Test
    fun qrCodeReachesTheEngineThroughTheDefaultEngineAndFinishDismisses() {
        showToCamera(BarcodeFormat.QR_CODE, "BIZ-QR-0042", 300, 300)
        ShadowNativeFunctor.answers[1L] = Action.Finish
        // From the program's start: ML Kit is started as the app starts it, by no call of the test
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // This uses the MainActivity started just above as host, with default parameters, so the
        // default engine decodes the code.
        BIZCodeScannerFragment.show(main, CodeScannedBridge(NativeFunctor(1L)), DismissBridge(NativeFunctor(2L)), BIZCodeScannerParams())
        pumpUntil { ShadowNativeFunctor.paramsOf(2L).isNotEmpty() }

        // single() also proves that Finish stopped further results from reaching the listener.
        val result = ShadowNativeFunctor.paramsOf(1L).single() as BIZCodeScannerResult
        assertEquals("BIZ-QR-0042", result.value)
        assertEquals(BIZCodeScannerParams.FORMAT_QR_CODE, result.format)
        // Frames use image-relative coordinates, so the point 0.5,0.5 is the image centre; the
        // 300x300 QR code fills the image, so its frame must cover that point.
        assertTrue(result.frame.contains(0.5f, 0.5f))
        // A single null argument is the dismissal without an error, unlike the three-element array
        // in the camera-failure test.
        assertEquals(listOf<Any?>(null), ShadowNativeFunctor.paramsOf(2L))
        assertTrue(ShadowNativeFunctor.disposed.containsAll(listOf(1L, 2L)))
    }

    /**
     * The ATAMI engine with the GS1-128 format must return the data's four elements as key, label
     * and value triples, in the order they appear in the encoded text.
     */
    @Test
    fun gs1_128ThroughTheAtamiEngineGivesItsElements() {
        showToCamera(BarcodeFormat.CODE_128, "\u00f1010950110153000317250131" + "10LOT7\u00f121SER9", 600, 200)
        ShadowNativeFunctor.answers[1L] = Action.Finish
        val params = BIZCodeScannerParams().apply { engine = "ATAMI"; format = BIZCodeScannerParams.FORMAT_GS1_128 }

        // The dialog-fragment entry point, hosted by the plain FragmentActivity from setUp.
        BIZCodeScannerDialogFragment.showScanner(activity, CodeScannedBridge(NativeFunctor(1L)), DismissBridge(NativeFunctor(2L)), params)
        pumpUntil { ShadowNativeFunctor.paramsOf(2L).isNotEmpty() }

        val result = ShadowNativeFunctor.paramsOf(1L).single() as BIZCodeScannerResult
        assertTrue(result.isGs1)
        assertEquals(BIZCodeScannerParams.FORMAT_GS1_128, result.format)
        assertEquals(
            listOf(Triple("01", "GTIN", "09501101530003"), Triple("17", "EXPIRY", "250131"), Triple("10", "BATCH_LOT", "LOT7"), Triple("21", "SERIAL", "SER9")),
            result.gs1DataList.map { Triple(it.key, it.label, it.value) }
        )
    }

    /**
     * The listener answers Skip, Duplicated and Finish in that order; continuous mode keeps the
     * scan going after the first two answers. At Finish the test records the overlay colours, then
     * lets more than three further frames pass. A fourth callback would call removeFirst on an
     * empty deque.
     */
    @Test
    fun skipAndDuplicatedGoOnAndFinishStopsTheScanOfTheView() {
        showToCamera(BarcodeFormat.QR_CODE, "BIZ-QR-0042", 300, 300)
        ShadowNativeFunctor.answers[3L] = null
        val view = BIZCodeScannerView(activity)
        (activity.findViewById<ViewGroup>(R.id.root_fragment_container)).addView(view)
        val params = BIZCodeScannerParams().apply { isShowDuplicatedMode = true; isContinuousMode = true }
        // showCamera takes the dismiss bridge and null in place of a scan listener; the idle lets
        // the posted camera set-up run before the scan starts.
        view.showCamera(DismissBridge(NativeFunctor(2L)), null, params)
        shadowOf(Looper.getMainLooper()).idle()

        val answers = ArrayDeque(listOf(Action.Skip, Action.Duplicated, Action.Finish))
        var colorsAtFinish = emptyList<Int>()
        val id = view.startScanCode(object : OnCodeScannedListener {
            override fun onCodeScanned(result: BIZCodeScannerResult): Action? {
                val action = answers.removeFirst()
                // The colours are sampled at the moment Finish is answered, while the overlay
                // still shows the cross that the Duplicated answer produced.
                if (action == Action.Finish) colorsAtFinish = overlayFrameColors(view)
                return action
            }
        }, params)
        // startScanCode reports a positive id for a scan that started.
        assertTrue(id > 0)
        pumpUntil { answers.isEmpty() && !view.isScanning() }
        // Takes the frame count at the moment the scan stopped, so the next wait measures frames
        // that arrive afterwards.
        val closed = CameraStandIn.framesClosed.get()
        pumpUntil { CameraStandIn.framesClosed.get() > closed + 3 }

        // The Finish answer already stopped the scan, so stopScanCode returns -1, and since
        // dismissal 2 was never called, Finish in the view ends only the scan and not the camera.
        assertEquals(-1, view.stopScanCode())
        assertTrue(ShadowNativeFunctor.paramsOf(2L).isEmpty())
        assertTrue("duplicate alert (blue cross) drawn", Color.BLUE in colorsAtFinish)
    }

    /**
     * Both EAN-13 codes are in every frame; the first callback stops the scan and restarts it for
     * QR codes only. The frame's second code still belongs to the old scan, so it must not reach
     * the QR-only listener, and the new scan must still be running.
     */
    @Test
    fun aCodeOfAStoppedScanDoesNotReachTheNextScan() {
        showToCamera(BarcodeFormat.EAN_13, "4901234567894", 400, 200, "4512345678906")
        val view = BIZCodeScannerView(activity)
        (activity.findViewById<ViewGroup>(R.id.root_fragment_container)).addView(view)
        view.showCamera(DismissBridge(NativeFunctor(2L)), null, BIZCodeScannerParams())
        shadowOf(Looper.getMainLooper()).idle()
        val scanned = mutableListOf<String>()
        val qrOnly = object : OnCodeScannedListener {
            override fun onCodeScanned(result: BIZCodeScannerResult): Action? { scanned += result.value; return Action.Skip }
        }
        // The first code of the frame restarts the scan for QR codes only; the frame's other code is the old scan's
        var restarted = false
        view.startScanCode(object : OnCodeScannedListener {
            override fun onCodeScanned(result: BIZCodeScannerResult): Action? {
                // Stopping and starting again from inside the callback is the case under test: the
                // restart happens while the old scan's results for the same frame are still being
                // delivered.
                view.stopScanCode()
                view.startScanCode(qrOnly, BIZCodeScannerParams().apply { format = BIZCodeScannerParams.FORMAT_QR_CODE })
                restarted = true
                return Action.Skip
            }
        }, BIZCodeScannerParams())
        pumpUntil { restarted }
        val closed = CameraStandIn.framesClosed.get()
        // Waits for more than three further frames after the restart, so later frames also had the
        // chance to deliver codes to the QR-only scan; since they hold only EAN-13 codes, scanned
        // stays empty.
        pumpUntil { CameraStandIn.framesClosed.get() > closed + 3 }

        assertEquals(emptyList<String>(), scanned)
        assertTrue(view.isScanning())
    }

    /** The colours of the lines the scanner's overlay draws now (a duplicate's frame is crossed). */
    private fun overlayFrameColors(view: View): List<Int> {
        fun find(v: View): View? = if (v.javaClass.simpleName == "OverlayView") v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val canvas = Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888))
        // !! fails the test if the view contains no view named OverlayView.
        find(view)!!.draw(canvas)
        val drawn = shadowOf(canvas) as ShadowLegacyCanvas
        return (0 until drawn.linePaintHistoryCount).map { drawn.getDrawnLine(it).paint.color }
    }

    /**
     * With only EAN-13 allowed and a QR code shown, listener 1 must stay silent after at least
     * five frames; the wait checks the absolute frame count, not the number of frames since the
     * scan started.
     */
    @Test
    fun aFormatFilterThatExcludesTheCodeGivesNothing() {
        showToCamera(BarcodeFormat.QR_CODE, "BIZ-QR-0042", 300, 300)
        val params = BIZCodeScannerParams().apply { format = BIZCodeScannerParams.FORMAT_EAN_13 }

        BIZCodeScannerFragment.show(activity, CodeScannedBridge(NativeFunctor(1L)), DismissBridge(NativeFunctor(2L)), params)
        pumpUntil { CameraStandIn.framesClosed.get() >= 5 }

        assertTrue(ShadowNativeFunctor.paramsOf(1L).isEmpty())
    }

    @Test
    fun whenTheCameraCannotStartDismissReportsTheError() {
        // Without an image file the camera cannot start, so the scanner must dismiss at once with
        // an error instead of scanning.
        CameraStandIn.image = null

        BIZCodeScannerDialogFragment.showScanner(activity, CodeScannedBridge(NativeFunctor(1L)), DismissBridge(NativeFunctor(2L)), BIZCodeScannerParams())
        pumpUntil { ShadowNativeFunctor.paramsOf(2L).isNotEmpty() }

        // The dismissal gets one array of three values that ends with the localized
        // scanner_service_unable_start message; the checks below show that no scan result was
        // delivered.
        assertArrayEquals(
            arrayOf<Any?>("RTM", 46, activity.getString(R.string.scanner_service_unable_start)),
            ShadowNativeFunctor.paramsOf(2L).single() as Array<*>
        )
        assertFalse(ShadowNativeFunctor.paramsOf(1L).isNotEmpty())
    }
}
