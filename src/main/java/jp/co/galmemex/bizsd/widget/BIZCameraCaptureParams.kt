/*
 * Holds camera capture settings. The defaults are rear camera, zoom 0, flash off, no margins,
 * rotation correction 0, cameraSize 2 and maximum scale 5. hasCaptureAreaMargin tells whether the
 * four fractional margins form a usable inset area, and CameraSize.fromValue turns the stored
 * cameraSize integer into an enum value.
 */
package jp.co.galmemex.bizsd.widget

/**
 *
 * @property sourceType カメラ種類を設定（リアカメラ、フロントカメラを選択）
 *
 * - SOURCE_TYPE_REAR_CAMERA: リアカメラを使用
 *
 * - SOURCE_TYPE_FRONT_CAMERA: フロントカメラを使用
 *
 * @property initialZoom カメラモードが直ぐにオンに切り替える時のズーム位置
 *
 * @property cameraFlash カメラモードでフラッシュを使うかどうか
 *
 * @property showZoomBar ズームバーを表示させるかどうか。true によってズームバーを表示
 *
 * @property showBackground カメラキャプチャーの背景を有効にするかどうか
 * @property captureAreaMarginLeft カメラキャプチャー領域を設定 左（0.0～1.0）
 * @property captureAreaMarginTop カメラキャプチャー領域を設定 上（0.0～1.0）
 * @property captureAreaMarginRight カメラキャプチャー領域を設定 右（0.0～1.0）
 * @property captureAreaMarginBottom カメラキャプチャー領域を設定 下（0.0～1.0）
 * @property adjustRotation 回転角度の補正値
 *
 * @property cameraSize カメラキャプチャーのサイズ（[CameraSize] の値）
 *
 * @property maxScale 最大拡大率
 */
class BIZCameraCaptureParams {
    var sourceType: Int = SOURCE_TYPE_REAR_CAMERA
    var initialZoom: Float = 0.0f
    var cameraFlash: Boolean = false
    var showZoomBar: Boolean = false
    var showBackground: Boolean = false
    var captureAreaMarginLeft: Float = 0.0f
    var captureAreaMarginTop: Float = 0.0f
    var captureAreaMarginRight: Float = 0.0f
    var captureAreaMarginBottom: Float = 0.0f
    var adjustRotation: Int = 0
    /**
     * 2 maps to CAMERA_SIZE_HIGH in CameraSize.fromValue.
     */
    var cameraSize: Int = 2
    var maxScale: Float = 5.0f

    /**
     * 4つのキャプチャー領域を全て有効な指定になるか
     *
     * @return true＝有効な指定,false＝無意味な指定
     */
    fun hasCaptureAreaMargin(): Boolean {
        // True only when at least one margin is non-zero, every margin lies in 0..1, and each pair
        // of opposite margins sums to at most 1. For example, left 0.3 with right 0.8 sums to 1.1
        // and gives false, and all zeros also give false.
        return (
            (0f != captureAreaMarginLeft) ||
            (0f != captureAreaMarginTop) ||
            (0f != captureAreaMarginRight) ||
            (0f != captureAreaMarginBottom)
        ) && !((captureAreaMarginLeft < 0f || captureAreaMarginLeft > 1f) ||
            (captureAreaMarginTop < 0f || captureAreaMarginTop > 1f) ||
            (captureAreaMarginRight < 0f || captureAreaMarginRight > 1f) ||
            (captureAreaMarginBottom < 0f || captureAreaMarginBottom > 1f) ||
            (captureAreaMarginLeft + captureAreaMarginRight > 1f) ||
            (captureAreaMarginTop + captureAreaMarginBottom > 1f))
    }

    /**
     * The constructor value is not kept as a property; fromValue maps integers with its own table.
     */
    enum class CameraSize(size: Int) {
        CAMERA_SIZE_LOW(0),
        CAMERA_SIZE_MEDIUM(1),
        CAMERA_SIZE_HIGH(2),
        CAMERA_SIZE_352x288(3),
        CAMERA_SIZE_640x480(4),
        CAMERA_SIZE_1280x720(5),
        CAMERA_SIZE_1920x1080(6),
        CAMERA_SIZE_3840x2160(7)
        ;

        companion object {
            fun fromValue(size: Int): CameraSize {
                return when (size) {
                    0 -> CAMERA_SIZE_LOW
                    1 -> CAMERA_SIZE_MEDIUM
                    2 -> CAMERA_SIZE_HIGH
                    3 -> CAMERA_SIZE_352x288
                    4 -> CAMERA_SIZE_640x480
                    5 -> CAMERA_SIZE_1280x720
                    6 -> CAMERA_SIZE_1920x1080
                    7 -> CAMERA_SIZE_3840x2160
                    else -> CAMERA_SIZE_HIGH
                }
            }
        }
    }

    companion object {
        const val SOURCE_TYPE_REAR_CAMERA = 2
        const val SOURCE_TYPE_FRONT_CAMERA = 3
    }
}
