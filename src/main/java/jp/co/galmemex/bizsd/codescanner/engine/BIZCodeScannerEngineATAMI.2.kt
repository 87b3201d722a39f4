package jp.co.galmemex.bizsd.codescanner.engine

import com.cyredor.sdk.android.FBarResult
import com.cyredor.sdk.android.FBarcodeFormat

/**
 * BIZCodeScannerParamsのフォーマット値をFBarcodeFormatに変換する
 *
 */
private fun convertBIZCodeScanParamsFormatToFBarcodeFormat(format: Int): FBarcodeFormat? = run {
    // The first matching bit wins, so this order decides precedence when several bits are set:
    // 0x101 gives CODE_128, not QR_CODE. Mask 0x10001 matches both plain (1) and GS1 (65536) Code
    // 128.
    when {
        (format and 0x10001) != 0 -> FBarcodeFormat.CODE_128
        (format and 0x2) != 0 -> FBarcodeFormat.CODE_39
        (format and 0x4) != 0 -> FBarcodeFormat.CODE_93
        (format and 0x8) != 0 -> FBarcodeFormat.CODABAR
        (format and 0x10) != 0 -> FBarcodeFormat.DATA_MATRIX
        (format and 0x20) != 0 -> FBarcodeFormat.EAN_13
        (format and 0x40) != 0 -> FBarcodeFormat.EAN_8
        (format and 0x80) != 0 -> FBarcodeFormat.ITF
        (format and 0x100) != 0 -> FBarcodeFormat.QR_CODE
        (format and 0x200) != 0 -> FBarcodeFormat.UPC_A
        (format and 0x400) != 0 -> FBarcodeFormat.UPC_E
        (format and 0x800) != 0 -> FBarcodeFormat.PDF_417
        (format and 0x1000) != 0 -> FBarcodeFormat.AZTEC
        (format and 0x20000) != 0 -> FBarcodeFormat.DataBar
        (format and 0x40000) != 0 -> FBarcodeFormat.DataBarLimited
        (format and 0x80000) != 0 -> FBarcodeFormat.DataBarExpanded
        (format and 0x400000) != 0 -> FBarcodeFormat.MAXICODE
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
        FBarcodeFormat.CODE_128 -> if (result?.isGs1 == true) 65536 else 1
        FBarcodeFormat.CODE_39 -> 2
        FBarcodeFormat.CODE_93 -> 4
        FBarcodeFormat.CODABAR -> 8
        FBarcodeFormat.DATA_MATRIX -> 16
        FBarcodeFormat.EAN_13 -> 32
        FBarcodeFormat.EAN_8 -> 64
        FBarcodeFormat.ITF -> 128
        FBarcodeFormat.QR_CODE -> 256
        FBarcodeFormat.UPC_A -> 512
        FBarcodeFormat.UPC_E -> 1024
        FBarcodeFormat.PDF_417 -> 2048
        FBarcodeFormat.AZTEC -> 4096
        FBarcodeFormat.DataBar -> 131072
        FBarcodeFormat.DataBarLimited -> 262144
        FBarcodeFormat.DataBarExpanded -> 524288
        FBarcodeFormat.MAXICODE -> 4194304
        else -> null
    }
}
