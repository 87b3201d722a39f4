/*
 * Runs ML Kit barcode detection on one camera frame at a time and hands each hit to the owning
 * BIZCodeScanner. analyze sets a busy flag, sends the bitmap to the detector and blocks until the
 * task ends. canAcceptImage reads the same flag, so callers can skip frames while a detection is
 * running. The completion listener closes the ImageProxy and clears the flag on both success and
 * failure. Each bounding box is shifted by the crop offset and scaled to 0-1 against the original
 * frame before it is passed on.
 */
package jp.co.galmemex.bizsd.codescanner.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log

import androidx.camera.core.ImageProxy

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.nio.charset.Charset
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerParams
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerResult
import jp.co.galmemex.bizsd.codescanner.detail.BIZCodeScanner

class BIZCodeScannerEngineMLKit(
    private val codeScanner: BIZCodeScanner,
    private val context: Context,
    params: BIZCodeScannerParams,
    state: BIZCodeScanner.InternalState
) : BIZCodeScannerEngine(params, state) {

    /**
     * params.format is passed to ML Kit unchanged as its format mask; 0 is ML Kit's
     * FORMAT_ALL_FORMATS as well.
     */
    private val detector: BarcodeScanner? = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(params.format).build()
    )

    /**
     * Busy flag shared by canAcceptImage and analyze. It is set before detection starts and
     * cleared only in the completion listener.
     */
    private var isDetecting = AtomicBoolean(false)


    override fun dispose() {
        detector?.close()
    }

    override fun canAcceptImage(): Boolean {
        return !isDetecting.get()
    }

    override fun analyze(
        bitmap: Bitmap,
        info: BitmapInfo,
        imageProxy: ImageProxy
    ) {
        // A busy or missing detector drops the frame, but the frame is still closed so the camera
        // can deliver the next one.
        if ((detector == null) || isDetecting.get()) {
            imageProxy.close()
            return
        }
        isDetecting.set(true)

        Log.v("BBAI", "Barcode : Detecting... [${bitmap.width} , ${bitmap.height}]")
        val detectStartTime = SystemClock.uptimeMillis()
        // Rotation 0 makes ML Kit read the bitmap as it is, with no turn applied.
        val image = InputImage.fromBitmap(bitmap, 0)
        val bitmapOffsetX = info.bitmapOffsetX
        val bitmapOffsetY = info.bitmapOffsetY
        val originalBitmapWidth = info.originalBitmapWidth
        val originalBitmapHeight = info.originalBitmapHeight
        val mlkitDetect = detector.process(image)
            .addOnSuccessListener { barcodes ->
                val finishTime = SystemClock.uptimeMillis()
                Log.v("BBAI", "Barcode : Detected ${barcodes.size} barcodes (${finishTime - detectStartTime}msec)")
                // Results that arrive after the camera is gone or once finishing has begun are
                // ignored, but the completion listener still runs.
                if (!codeScanner.hasActiveCamera() || state.isFinishing.get()) {
                    return@addOnSuccessListener
                }
                var isContinueScan = true
                for (barcode in barcodes) {
                    if (!isContinueScan) {
                        break
                    }
                    val type: Int = barcode.format
                    val result = getDetectedString(barcode)
                    // 面積情報を元画像サイズ基準の正規化値(0-1)に変換する
                    val rect = RectF(barcode.boundingBox)
                    // For example, a box with left 10 in a crop offset by 100 within a 1000-wide
                    // original gives a left of (10+100)/1000 = 0.11.
                    rect.offset(bitmapOffsetX.toFloat(), bitmapOffsetY.toFloat())
                    rect.left /= originalBitmapWidth
                    rect.top /= originalBitmapHeight
                    rect.right /= originalBitmapWidth
                    rect.bottom /= originalBitmapHeight
                    val barcodeResult = BIZCodeScannerResult(
                        rect,
                        type, result,
                        finishTime,
                        rawData = barcode.rawBytes
                    )
                    // The return value of processScanResult decides whether later barcodes in this
                    // frame are handled; false ends the loop.
                    if (isBarcodeDetected(barcodeResult)) {
                        isContinueScan = codeScanner.processScanResult(barcodeResult)
                    }
                }
                // Once processScanResult returns false, scanning ends, either by posting finish or
                // by stopping, as state.isPostFinishIfEndScan selects.
                if (!isContinueScan) {
                    if (state.isPostFinishIfEndScan) {
                        codeScanner.postFinish()
                    } else {
                        codeScanner.stopScanning()
                    }
                }
            }
            .addOnCompleteListener {
                imageProxy.close()
                isDetecting.set(false)
            }
        try {
            // This holds the analyzing thread until the detection task completes. Failures are
            // only printed, because the completion listener handles the cleanup.
            Tasks.await(mlkitDetect)
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }


    /**
     * Prefers rawValue. When it is null or empty, rawBytes are decoded as Shift_JIS, giving an
     * empty string when there are no bytes or decoding throws.
     */
    private fun getDetectedString(barcode: Barcode): String {
        val value = barcode.rawValue
        if (value?.isNotEmpty() == true) {
            return value
        }
        return try {
            String(barcode.rawBytes ?: byteArrayOf(), Charset.forName("SJIS"))
        } catch (e: Exception) {
            Log.w("BBAI", "Barcode : ${e.message}")
            ""
        }
    }

}
