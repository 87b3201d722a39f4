/*
 * Robolectric tests for the barcode reader wrapper and its GS1 parser. The first test renders a
 * GS1-128 symbol with ZXing and checks the reported format, the GS1 flag, the plain string and the
 * parsed elements. The second draws DataBar symbols from bit dumps to check the gtinOnly option.
 * The others feed element strings straight to GS1DataTool.parse and check that every format flag
 * maps back to its format, except DataBar and MaxiCode, which have none.
 */
package com.cyredor.sdk.android

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cyredor.sdk.android.gs1.GS1DataTool
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FBarReaderLibraryTest {

    @Test
    fun detectReadsGs1_128AndItsElementsAgreeingOnBothFrames() {
        val matrix = MultiFormatWriter().encode("\u00f1010950110153000310ABC\u00f13103001234", BarcodeFormat.CODE_128, 600, 200)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        // The bit matrix is indexed [x, y], so each set module becomes a black pixel.
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val option = FBarcodeOption(listOf(FBarcodeFormat.CODE_128, FBarcodeFormat.DataBar, FBarcodeFormat.QR_CODE), false, true)
        val found = AtomicReference<FBarResult>()

        // detect waits for ML Kit, whose answers arrive on the main thread. It waits one second at
        // most: a first pass loads the decoders, which a slow machine may not do in that time.
        Thread {
            // The first call warms the decoders and discards its result; only the second, with two
            // frames, stores one.
            FBarReaderLibrary.detect(listOf(bitmap), option) {}
            FBarReaderLibrary.detect(listOf(bitmap, bitmap), option) { found.set(it) }
        }.start()
        // Polls for up to 20 s; the main looper is idled on each pass because queued main-thread
        // callbacks run only when the test idles it.
        val end = System.currentTimeMillis() + 20_000
        while (found.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        val result = found.get()
        assertEquals(FBarcodeFormat.CODE_128, result.barcodeFormat)
        assertTrue(result.isGs1)
        // The FNC1 markers do not appear in the plain string, which is the element strings joined.
        assertEquals("010950110153000310ABC3103001234", result.barcodeStr)
        // In 3103 the last digit gives the decimal places, so 001234 with three decimals is 1.234
        // kg, reported under the key 310n.
        assertEquals(
            listOf(Triple("01", "GTIN", "09501101530003"), Triple("10", "BATCH_LOT", "ABC"), Triple("310n", "NET_WEIGHT_KG", BigDecimal("1.234"))),
            result.gs1Datas.map { Triple(it.key, it.label, it.value) }
        )
    }

    /** A DataBar symbol from zint's bit dump (a bit a module, 1 dark), 4 px a module, in a quiet zone. */
    private fun dataBar(hex: String): Bitmap {
        // Each hex pair becomes eight modules, most significant bit first; for example, "A5" gives
        // 1,0,1,0,0,1,0,1.
        val modules = hex.chunked(2).flatMap { byte -> (7 downTo 0).map { byte.toInt(16) shr it and 1 } }
        // Adds ten blank modules on each side as the quiet zone, at 4 px per module.
        val bitmap = Bitmap.createBitmap((modules.size + 20) * 4, 120, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // Bars span rows 20 to 99 and are shifted right by the ten-module left quiet zone.
        for (x in modules.indices) if (modules[x] == 1) for (px in 0 until 4) for (y in 20 until 100) bitmap.setPixel((x + 10) * 4 + px, y, Color.BLACK)
        return bitmap
    }

    @Test
    fun gtinOnlyReturnsNoCodeWithoutAGtin() {
        val lot = dataBar("5C246FF0A202D7E7ABC0E3BE56C5F8FC2D0844") // DataBar Expanded (10)ABC123
        val gtin = dataBar("414147F97B5C8DB17E0CEDCD") // DataBar (01)09501101530003
        // found.get() is read straight after detect returns, so this relies on the callback having
        // run by then.
        val read = { image: Bitmap, gtinOnly: Boolean ->
            val found = AtomicReference<FBarResult>()
            FBarReaderLibrary.detect(listOf(image), FBarcodeOption(listOf(FBarcodeFormat.DataBar, FBarcodeFormat.DataBarExpanded), gtinOnly, false)) { found.set(it) }
            found.get().barcodeStr
        }
        assertEquals("10ABC123", read(lot, false))
        // With gtinOnly, a code without a (01) element gives an empty string instead of its
        // contents.
        assertEquals("", read(lot, true))
        assertEquals("0109501101530003", read(gtin, true))
    }

    @Test
    fun gs1ElementStringsSplitByTheirIdentifiersLengths() {
        val gs = GS1DataTool.GS
        // After the "]e0" prefix, (01) takes 14 digits, (17) takes 6, (21) runs to the next GS,
        // (7003) takes 10, and (3922) runs to GS with its last digit as the decimal count, so
        // "1250" with 2 decimals gives 12.50.
        val elements = GS1DataTool.parse("]e0" + "0104912345678904" + "${gs}17261231" + "21AB12${gs}" + "7003" + "2612311530" + "3922" + "1250" + gs + "8005000120")
            .elementsByEnum
        assertEquals(
            mapOf(
                GS1DataTool.AI.GTIN to "04912345678904", GS1DataTool.AI.EXPIRY to "261231", GS1DataTool.AI.SERIAL to "AB12",
                GS1DataTool.AI.EXPIRY_TIME to "2612311530", GS1DataTool.AI.PRICE to BigDecimal("12.50"), GS1DataTool.AI.PRICE_PER_UNIT to "000120"
            ),
            elements
        )
        // an identifier not known stops the parse, keeping what came before
        assertEquals(listOf(GS1DataTool.AI.GTIN), GS1DataTool.parse("010491234567890404999").elementsByEnum.keys.toList())
        // FBarResult drops the "]e0" prefix and the parentheses from the reported string.
        assertEquals("0104912345678904", FBarResult(FBarcodeFormat.DataBar, "]e0(01)04912345678904", null, false, false).barcodeStr)
    }

    @Test
    fun formatFlagsMapBothWaysAndDataBarAndMaxiCodeGoToTheGs1Reader() {
        for (format in FBarcodeFormat.values()) {
            val flag = FBarReaderLibrary.formatToFlag(format)
            // DataBar-family formats and MaxiCode have no flag and give -1; every other format
            // must map back from its flag.
            if (FBarReaderLibrary.isDataBarOrMaxicode(format)) {
                assertEquals(-1, flag)
            } else {
                assertEquals(format, FBarReaderLibrary.flagToFormat(flag))
            }
        }
        assertTrue(FBarReaderLibrary.isDataBarOrMaxicode(FBarcodeFormat.DataBarLimited))
    }
}
