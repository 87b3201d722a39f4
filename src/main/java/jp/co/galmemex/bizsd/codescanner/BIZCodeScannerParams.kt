/*
 * Holds scanner settings as mutable properties with defaults: symbology selection, camera source,
 * zoom, touch scan-area timing, check-digit options, and a scan area set by four fractional
 * margins. format takes the companion constants and sourceType takes the SOURCE_TYPE constants
 * declared beside this class. hasScanAreaMargin is the only logic here; it reports whether the
 * margins describe a usable inner area.
 */
package jp.co.galmemex.bizsd.codescanner

class BIZCodeScannerParams {
    /**
     * The default FORMAT_ALL_FORMATS is 0, so an untouched instance selects every format rather
     * than none.
     */
    var format: Int = FORMAT_ALL_FORMATS

    var isTouchScanAreaMode: Boolean = false
    var isContinuousMode: Boolean = false
    var isShowDuplicatedMode: Boolean = false
    var cameraFlash: Boolean = false
    var showBackground: Boolean = false
    var engine: String = ""
    /**
     * Defaults to the rear camera (2); SOURCE_TYPE_FRONT_CAMERA (3) is the other defined value.
     */
    var sourceType: Int = SOURCE_TYPE_REAR_CAMERA
    var zoomRatio = 1f // ズーム率
    var touchScanAreaSize = 0.2f // 桁落し範囲
    var touchAreaDetectTime = 5f // 桁落しモード時に連続で読み取りが発生しなければ検出開始する時間(secで指定)
    var isCheckDigitCode39 = false
    var isCheckDigitITF = false
    var maxResolution = false

    /**
     * 見るエリアのマージン(左)
     */
    var scanAreaMarginLeft = 0f
    /**
     * 見るエリアのマージン(上)
     */
    var scanAreaMarginTop = 0f
    /**
     * 見るエリアのマージン(右)
     */
    var scanAreaMarginRight = 0f
    /**
     * 見るエリアのマージン(下)
     */
    var scanAreaMarginBottom = 0f

    /**
     * 見るエリアの水平の位置を比率で指定
     */
    var scanAreaLineHorizontal = 0f

    /**
     * 見るエリアの垂直の位置を比率で指定
     */
    var scanAreaLineVertical = 0f

    // 回転の補正指定
    var adjustRotation = 0
    // GS1 GTINのみ
    var gs1GtinOnly = false

    /**
     * Every named format here except ALL_FORMATS (0) and UNKNOWN (-1) is a distinct single bit, so
     * no two formats share a bit.
     */
    companion object {
        // QR / Data Matrix
        const val FORMAT_QR_CODE: Int = 0x00000100
        const val FORMAT_DATA_MATRIX: Int = 0x00000010

        // UPC
        const val FORMAT_UPC_A: Int = 0x00000200
        const val FORMAT_UPC_E: Int = 0x00000400

        // EAN
        const val FORMAT_EAN_8: Int = 0x00000040
        const val FORMAT_EAN_13: Int = 0x00000020

        // 1D Code
        const val FORMAT_CODE_39: Int = 0x00000002
        const val FORMAT_CODE_93: Int = 0x00000004
        const val FORMAT_CODE_128: Int = 0x00000001
        const val FORMAT_CODABAR: Int = 0x00000008
        const val FORMAT_ITF: Int = 0x00000080

        // Other
        const val FORMAT_MAXICODE: Int = 0x00400000
        const val FORMAT_PDF417: Int = 0x00000800
        const val FORMAT_AZTEC: Int = 0x00001000
        // Unknown
        const val FORMAT_UNKNOWN: Int = -0x00000001
        // All
        const val FORMAT_ALL_FORMATS: Int = 0x00000000
        // PostNet
        const val FORMAT_POSTNET_US: Int = 0x01000000
        // GS1
        const val FORMAT_GS1_128: Int = 0x00010000
        const val FORMAT_GS1_DATABAR: Int = 0x00020000
        const val FORMAT_GS1_DATABAR_LIMITED: Int = 0x00040000
        const val FORMAT_GS1_DATABAR_EXPANDED: Int = 0x00080000
        const val FORMAT_TLC_39: Int = 0x00100000

        // withinSDK
        const val FORMAT_MICRO_QR: Int = 0x00200000
        const val FORMAT_JAPAN_POSTAL: Int = 0x00800000
    }

    /**
     * Returns true only if at least one margin is nonzero, every margin lies in 0..1, and opposite
     * margins leave a positive gap. For example, left 0.2 and right 0.3 give true, while left 0.3
     * and right 0.7 sum to 1 and give false.
     */
    fun hasScanAreaMargin(): Boolean {
        if (
            scanAreaMarginLeft != 0f ||
            scanAreaMarginTop != 0f ||
            scanAreaMarginRight != 0f ||
            scanAreaMarginBottom != 0f
        ) {
            // Out-of-range or overlapping margins are reported as no margin, not as an error.
            if (
                scanAreaMarginLeft < 0f || scanAreaMarginLeft > 1f ||
                scanAreaMarginTop < 0f || scanAreaMarginTop > 1f ||
                scanAreaMarginRight < 0f || scanAreaMarginRight > 1f ||
                scanAreaMarginBottom < 0f || scanAreaMarginBottom > 1f ||
                scanAreaMarginLeft + scanAreaMarginRight >= 1f ||
                scanAreaMarginTop + scanAreaMarginBottom >= 1f
            ) {
                return false
            }
            return true
        }
        // All four margins zero means no scan-area margin is set.
        return false
    }
}
