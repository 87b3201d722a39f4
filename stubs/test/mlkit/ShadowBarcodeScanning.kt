/*
 * Stand-in for ML Kit's barcode decoder (its native library cannot load on this JVM): a Robolectric
 * shadow of BarcodeScanning whose scanner decodes the bitmap with ZXing and answers with ML Kit's types.
 * It also does the part of ML Kit's init provider, which Robolectric does not create from the manifest.
 */
package mlkit

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(com.google.mlkit.vision.barcode.BarcodeScanning::class)
class ShadowBarcodeScanning {
    companion object {
        @JvmStatic @Implementation
        fun getClient(): BarcodeScanner = ZXingBarcodeScanner(Barcode.FORMAT_ALL_FORMATS)

        /** zza() is the options' format mask (ML Kit 17.3.0). */
        @JvmStatic @Implementation
        fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZXingBarcodeScanner(options.zza())
    }
}

/** ML Kit format flag to ZXing format. */
private val FORMATS = mapOf(
    Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
    Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93, Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
    Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
    Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8, Barcode.FORMAT_ITF to BarcodeFormat.ITF,
    Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
    Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E, Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
    Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC
)

class ZXingBarcodeScanner(formatMask: Int) : BarcodeScanner {
    // ML Kit's init provider starts ML Kit's context with the app as the app starts
    init { MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication()) }
    private val formats = FORMATS.filterKeys { formatMask == Barcode.FORMAT_ALL_FORMATS || (formatMask and it) != 0 }
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "mlkit-standin").apply { isDaemon = true } }

    // Only images that hold a bitmap are decoded here, and their rotation is not applied; ML Kit
    // turns the image upright before decoding and gives boxes in that frame, and it also accepts
    // media images and byte buffers, which fail in this stub.
    override fun process(image: InputImage): Task<List<Barcode>> {
        val bitmap = image.bitmapInternal
            ?: return Tasks.forException(UnsupportedOperationException("only bitmap input images"))
        return Tasks.call(executor) { decode(bitmap) }
    }

    private fun decode(bitmap: Bitmap): List<Barcode> {
        if (formats.isEmpty()) return emptyList()
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to formats.values.toList(),
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.ASSUME_GS1 to true
        )
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints)
        } catch (e: NotFoundException) {
            return emptyList()
        }
        return results.map { Barcode(ZXingSource(it, formats.entries.first { f -> f.value == it.barcodeFormat }.key)) }
    }

    override fun process(image: MlImage): Task<List<Barcode>> = unsupported()
    override fun process(bitmap: Bitmap, rotation: Int): Task<List<Barcode>> = process(InputImage.fromBitmap(bitmap, rotation))
    override fun process(image: Image, rotation: Int): Task<List<Barcode>> = unsupported()
    override fun process(image: Image, rotation: Int, matrix: Matrix): Task<List<Barcode>> = unsupported()
    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<List<Barcode>> = unsupported()
    private fun unsupported(): Task<List<Barcode>> = Tasks.forException(UnsupportedOperationException("only bitmap input images"))

    override fun getDetectorType() = Detector.TYPE_BARCODE_SCANNING
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    override fun close() = executor.shutdown()
}

/** One ZXing result as ML Kit's barcode data: format, text, bytes and a box around the code. */
private class ZXingSource(private val result: Result, private val format: Int) : BarcodeSource {
    private val box: Rect = run {
        val xs = result.resultPoints.map { it.x.toInt() }
        val ys = result.resultPoints.map { it.y.toInt() }
        val box = Rect(xs.min(), ys.min(), xs.max() + 1, ys.max() + 1)
        // 1D readers report points on one scan line: give the box a height that covers the bars.
        if (box.height() < box.width() / 4) box.inset(0, -box.width() / 4)
        box
    }

    override fun getFormat() = format
    /**
     * Every code is reported as plain text, so the typed getters below all give null; ML Kit
     * instead recognises URLs, Wi-Fi settings, contacts and the like and fills the matching field.
     */
    override fun getValueType() = Barcode.TYPE_TEXT
    override fun getBoundingBox() = Rect(box)
    /**
     * These corners belong to the upright box around ZXing's result points, whereas ML Kit gives
     * the code's own four corners, which differ from the box when the code is tilted.
     */
    override fun getCornerPoints() = arrayOf(
        Point(box.left, box.top), Point(box.right, box.top), Point(box.right, box.bottom), Point(box.left, box.bottom)
    )
    override fun getRawValue(): String = result.text
    override fun getDisplayValue(): String = result.text
    override fun getRawBytes(): ByteArray {
        @Suppress("UNCHECKED_CAST")
        val segments = result.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as List<ByteArray>?
        return segments?.reduce { a, b -> a + b } ?: result.text.toByteArray(Charsets.UTF_8)
    }
    override fun getCalendarEvent() = null
    override fun getContactInfo() = null
    override fun getDriverLicense() = null
    override fun getEmail() = null
    override fun getGeoPoint() = null
    override fun getPhone() = null
    override fun getSms() = null
    override fun getUrl() = null
    override fun getWifi() = null
}
