package jp.co.galmemex.bizsd.codescanner.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log

import androidx.camera.core.ImageProxy

import com.cyredor.sdk.android.FBarReaderLibrary
import com.cyredor.sdk.android.FBarResult
import com.cyredor.sdk.android.FBarcodeOption
import com.cyredor.sdk.android.FBarcodeFormat

import java.util.concurrent.atomic.AtomicBoolean

import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerParams
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerResult
import jp.co.galmemex.bizsd.codescanner.detail.BIZCodeScanner

class BIZCodeScannerEngineATAMI(
    private val codeScanner: BIZCodeScanner,
    private val context: Context,
    params: BIZCodeScannerParams,
    state: BIZCodeScanner.InternalState
) : BIZCodeScannerEngine(
    params,
    state
) {

    /**
     * Allows one detection at a time; frames that arrive meanwhile are closed and dropped.
     */
    private var isDetecting = AtomicBoolean(false)
    private val barcodeOption = run {
        // フォーマット未指定(0)のときは全フォーマットを対象にする
        val formatOption = (if (params.format != 0) params.format else 0xFFFFFFFF).toInt()
        FBarcodeOption(
            (0 until 32).map { 1 shl it }.mapNotNull {
                convertBIZCodeScanParamsFormatToFBarcodeFormat(
                    it and formatOption
                )
            }, params.gs1GtinOnly, false
        )
    }

    override fun analyze(bitmap: Bitmap, info: BIZCodeScannerEngine.BitmapInfo, imageProxy: ImageProxy) {
        if (isDetecting.get()) {
            imageProxy.close()
            return
        }
        isDetecting.set(true)
        Log.v("BBAI", "Barcode : Detecting... [" + bitmap.width + " , " + bitmap.height + "]")
        // Pass image to the scanner and have it do its thing
        val startTime = SystemClock.uptimeMillis()
        val offsetX = info.bitmapOffsetX
        val offsetY = info.bitmapOffsetY
        val originalWidth = info.originalBitmapWidth
        val originalHeight = info.originalBitmapHeight
        // Every branch of the callback closes imageProxy and clears isDetecting; otherwise
        // canAcceptImage() would stay false.
        FBarReaderLibrary.detect(listOf(bitmap), barcodeOption) { result ->
            val detectedTime = SystemClock.uptimeMillis()
            Log.v("BBAI", "Barcode : Detected  (" + (detectedTime - startTime) + "msec)")
            if (codeScanner.hasActiveCamera() && !state.isFinishing.get()) {
                val format = convertFBarcodeFormatToBIZCodeScanParamsFormat(result) ?: run {
                    imageProxy.close()
                    isDetecting.set(false)
                    return@detect
                }
                val detectedString = getDetectedString(result)
                val frame = RectF(result.boundingBox).apply {
                    // boundingBox is in cropped-bitmap pixels, so it is shifted by the crop offset
                    // and then normalized to the original size. For example, left 50 with offset
                    // 100 and width 600 gives 0.25.
                    offset(offsetX.toFloat(), offsetY.toFloat())
                    left /= originalWidth.toFloat()
                    top /= originalHeight.toFloat()
                    right /= originalWidth.toFloat()
                    bottom /= originalHeight.toFloat()
                }
                val gs1Data = getGS1DataList(result)
                val data = BIZCodeScannerResult(
                    frame, format, detectedString, detectedTime, result.barcodeRawStr.encodeToByteArray(),
                    result.isGs1, result.isStacked, result.isComposite, gs1Data
                )
                if (isBarcodeDetected(data)) {
                    // A false return ends scanning, either by posting finish or by just stopping,
                    // depending on isPostFinishIfEndScan.
                    if (!codeScanner.processScanResult(data)) {
                        if (state.isPostFinishIfEndScan) {
                            codeScanner.postFinish()
                        } else {
                            codeScanner.stopScanning()
                        }
                    }
                }
                imageProxy.close()
                isDetecting.set(false)
            } else {
                imageProxy.close()
                isDetecting.set(false)
            }
        }
    }

    override fun canAcceptImage(): Boolean {
        return !isDetecting.get()
    }

    override fun dispose() {
    }

    private fun getDetectedString(result: FBarResult): String {
        return if (result.barcodeRawStr != null && result.barcodeRawStr.isNotEmpty()) {
            result.barcodeRawStr
        } else if (result.barcodeStr != null && result.barcodeStr.isNotEmpty()) {
            result.barcodeStr
        } else {
            ""
        }
    }

    private fun getGS1DataList(result: FBarResult) = result.gs1Datas?.run {
        map {
            BIZCodeScannerResult.GS1Data().apply {
                key = it.key ?: ""
                label = it.label ?: ""
                value = it.value
            }
        }
    } ?: emptyList()

    override fun isBarcodeDetected(result: BIZCodeScannerResult): Boolean {
        // これらのフォーマットはパラメータで明示的に指定されている場合のみ有効とする
        if (result.format == BIZCodeScannerParams.FORMAT_GS1_128) {
            if ((params.format and BIZCodeScannerParams.FORMAT_GS1_128) == 0) return false
        } else if (result.format == BIZCodeScannerParams.FORMAT_CODE_128) {
            if ((params.format and BIZCodeScannerParams.FORMAT_CODE_128) == 0) return false
        }
        return super.isBarcodeDetected(result)
    }
}

/**
 * BIZCodeScannerParamsのフォーマット値をFBarcodeFormatに変換する
 *
 */
private fun convertBIZCodeScanParamsFormatToFBarcodeFormat(format: Int): FBarcodeFormat? = run {
    // The first matching bit wins, so this order decides precedence when several bits are set:
    // 0x101 gives CODE_128, not QR_CODE. Mask 0x10001 matches both plain (1) and GS1 (65536) Code
    // 128.
    when {
        (format and (BIZCodeScannerParams.FORMAT_CODE_128 or BIZCodeScannerParams.FORMAT_GS1_128)) != 0 -> FBarcodeFormat.CODE_128
        (format and BIZCodeScannerParams.FORMAT_CODE_39) != 0 -> FBarcodeFormat.CODE_39
        (format and BIZCodeScannerParams.FORMAT_CODE_93) != 0 -> FBarcodeFormat.CODE_93
        (format and BIZCodeScannerParams.FORMAT_CODABAR) != 0 -> FBarcodeFormat.CODABAR
        (format and BIZCodeScannerParams.FORMAT_DATA_MATRIX) != 0 -> FBarcodeFormat.DATA_MATRIX
        (format and BIZCodeScannerParams.FORMAT_EAN_13) != 0 -> FBarcodeFormat.EAN_13
        (format and BIZCodeScannerParams.FORMAT_EAN_8) != 0 -> FBarcodeFormat.EAN_8
        (format and BIZCodeScannerParams.FORMAT_ITF) != 0 -> FBarcodeFormat.ITF
        (format and BIZCodeScannerParams.FORMAT_QR_CODE) != 0 -> FBarcodeFormat.QR_CODE
        (format and BIZCodeScannerParams.FORMAT_UPC_A) != 0 -> FBarcodeFormat.UPC_A
        (format and BIZCodeScannerParams.FORMAT_UPC_E) != 0 -> FBarcodeFormat.UPC_E
        (format and BIZCodeScannerParams.FORMAT_PDF417) != 0 -> FBarcodeFormat.PDF_417
        (format and BIZCodeScannerParams.FORMAT_AZTEC) != 0 -> FBarcodeFormat.AZTEC
        (format and BIZCodeScannerParams.FORMAT_GS1_DATABAR) != 0 -> FBarcodeFormat.DataBar
        (format and BIZCodeScannerParams.FORMAT_GS1_DATABAR_LIMITED) != 0 -> FBarcodeFormat.DataBarLimited
        (format and BIZCodeScannerParams.FORMAT_GS1_DATABAR_EXPANDED) != 0 -> FBarcodeFormat.DataBarExpanded
        (format and BIZCodeScannerParams.FORMAT_MAXICODE) != 0 -> FBarcodeFormat.MAXICODE
        else -> null
    }
}

private fun isGs1DataBarFormat(format: FBarcodeFormat?): Boolean {
    return when (format) {
        FBarcodeFormat.DataBar -> true
        FBarcodeFormat.DataBarLimited -> true
        FBarcodeFormat.DataBarExpanded -> true
        else -> false
    }
}

/**
 * This maps back to a single bit. CODE_128 gives 65536 when the result is GS1 and 1 otherwise. A
 * null result or an unlisted format gives null.
 */
private fun convertFBarcodeFormatToBIZCodeScanParamsFormat(result: FBarResult?): Int? = run {
    when (result?.barcodeFormat) {
        FBarcodeFormat.CODE_128 -> if (result?.isGs1 == true) BIZCodeScannerParams.FORMAT_GS1_128 else BIZCodeScannerParams.FORMAT_CODE_128
        FBarcodeFormat.CODE_39 -> BIZCodeScannerParams.FORMAT_CODE_39
        FBarcodeFormat.CODE_93 -> BIZCodeScannerParams.FORMAT_CODE_93
        FBarcodeFormat.CODABAR -> BIZCodeScannerParams.FORMAT_CODABAR
        FBarcodeFormat.DATA_MATRIX -> BIZCodeScannerParams.FORMAT_DATA_MATRIX
        FBarcodeFormat.EAN_13 -> BIZCodeScannerParams.FORMAT_EAN_13
        FBarcodeFormat.EAN_8 -> BIZCodeScannerParams.FORMAT_EAN_8
        FBarcodeFormat.ITF -> BIZCodeScannerParams.FORMAT_ITF
        FBarcodeFormat.QR_CODE -> BIZCodeScannerParams.FORMAT_QR_CODE
        FBarcodeFormat.UPC_A -> BIZCodeScannerParams.FORMAT_UPC_A
        FBarcodeFormat.UPC_E -> BIZCodeScannerParams.FORMAT_UPC_E
        FBarcodeFormat.PDF_417 -> BIZCodeScannerParams.FORMAT_PDF417
        FBarcodeFormat.AZTEC -> BIZCodeScannerParams.FORMAT_AZTEC
        FBarcodeFormat.DataBar -> BIZCodeScannerParams.FORMAT_GS1_DATABAR
        FBarcodeFormat.DataBarLimited -> BIZCodeScannerParams.FORMAT_GS1_DATABAR_LIMITED
        FBarcodeFormat.DataBarExpanded -> BIZCodeScannerParams.FORMAT_GS1_DATABAR_EXPANDED
        FBarcodeFormat.MAXICODE -> BIZCodeScannerParams.FORMAT_MAXICODE
        else -> null
    }
}
