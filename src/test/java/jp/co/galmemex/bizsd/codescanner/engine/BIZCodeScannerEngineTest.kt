/*
 * Tests the acceptance filter that BIZCodeScannerEngine applies to each decoded result, using an
 * anonymous subclass whose abstract members do nothing and a helper that builds a result and calls
 * isBarcodeDetected. The filter reads the shared params object, so each test changes a setting
 * between assertions and watches the answer change. JUnit creates a new test instance for each
 * method, so those changes do not carry over to the other test.
 */
package jp.co.galmemex.bizsd.codescanner.engine

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import androidx.camera.core.ImageProxy
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerParams
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerResult
import jp.co.galmemex.bizsd.codescanner.detail.BIZCodeScanner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BIZCodeScannerEngineTest {
    private val params = BIZCodeScannerParams()
    /**
     * Sets up a 100x100 source bitmap with a crop covering all of it, so the scan area is the
     * whole image.
     */
    private val state = BIZCodeScanner.InternalState(true).apply {
        originalBitmapWidth.set(100)
        originalBitmapHeight.set(100)
        cropRect.set(Rect(0, 0, 100, 100))
    }
    /**
     * Only isBarcodeDetected is exercised; the overridden members do nothing so the base class can
     * be instantiated.
     */
    private val engine = object : BIZCodeScannerEngine(params, state) {
        override fun analyze(bitmap: Bitmap, info: BitmapInfo, imageProxy: ImageProxy) {}
        override fun canAcceptImage() = true
        override fun dispose() {}
        // Builds a result with a default frame spanning 0.4 to 0.6 on both axes, timestamp 0 and
        // the value's bytes, and returns whether the filter keeps it.
        fun accepts(format: Int, value: String, frame: RectF = RectF(0.4f, 0.4f, 0.6f, 0.6f)) =
            isBarcodeDetected(BIZCodeScannerResult(frame, format, value, 0L, value.toByteArray()))
    }

    @Test
    fun checkDigitsOfCode39AndItfAreVerifiedOnlyWhenAsked() {
        val code39 = BIZCodeScannerParams.FORMAT_CODE_39
        val itf = BIZCodeScannerParams.FORMAT_ITF
        // With both checks off, the filter accepts even the wrong last characters used further
        // down.
        assertEquals(listOf(true, true), listOf(engine.accepts(code39, "A1C"), engine.accepts(itf, "123456")))
        params.isCheckDigitCode39 = true
        params.isCheckDigitITF = true
        // "A1": 10 + 1 = 11 -> 'B'; "12345": 5*3 + 4 + 3*3 + 2 + 1*3 = 33 -> 7
        assertEquals(
            listOf(true, false, true, false),
            listOf(engine.accepts(code39, "A1B"), engine.accepts(code39, "A1C"), engine.accepts(itf, "123457"), engine.accepts(itf, "123456"))
        )
    }

    @Test
    fun aScanLineAcceptsOnlyCodesItCrosses() {
        // A horizontal scan line at 0.5 crosses the default frame (0.4 to 0.6) but not a frame
        // from 0.1 to 0.3, so only the first result is kept; format 1 is just some format value.
        params.scanAreaLineHorizontal = 0.5f
        assertEquals(
            listOf(true, false),
            listOf(engine.accepts(1, "X"), engine.accepts(1, "X", RectF(0.1f, 0.1f, 0.3f, 0.3f)))
        )
    }
}
