package jp.co.galmemex.bizsd.codescanner.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF

import androidx.camera.core.ImageProxy

import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerParams
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerResult
import jp.co.galmemex.bizsd.codescanner.SOURCE_TYPE_FRONT_CAMERA
import jp.co.galmemex.bizsd.codescanner.detail.BIZCodeScanner
import jp.co.galmemex.bizsd.codescanner.detail.OverlayView
import jp.co.galmemex.bizsd.codescanner.detail.TOUCH_AREA_DETECT_THRESHOLD

import kotlin.math.min

abstract class BIZCodeScannerEngine(
    protected val params: BIZCodeScannerParams,
    protected val state: BIZCodeScanner.InternalState
) {

    data class BitmapInfo(
        val cropRect: Rect,
        val originalBitmapWidth: Int,
        val originalBitmapHeight: Int,
    ) {
        val bitmapOffsetX get() = cropRect.left
        val bitmapOffsetY get() = cropRect.top
    }

    /**
     * エンジンに従い、解析フェイズに移行します。
     * @param bitmap            解析を行うビットマップ
     * @param info              ビットマップ情報
     * @param imageProxy        解析の終了時に閉じる ImageProxy
     */
    abstract fun analyze(bitmap: Bitmap, info: BitmapInfo, imageProxy: ImageProxy)

    /**
     * 画像を受け入れ可能かどうかを返します。
     * @return        受け入れ可能かどうか
     */
    abstract fun canAcceptImage(): Boolean

    /**
     * オーバーレイのカスタム描画を設定します。デフォルトでは解除します。
     * @param overlayView        対象のオーバーレイ
     */
    internal open fun setOverlayCustomDraw(overlayView: OverlayView?) {
        overlayView?.setCustomDrawInterface(null)
    }

    abstract fun dispose()

    open class Builder {
        var context: Context? = null
        var codeScanner: BIZCodeScanner? = null
        var params: BIZCodeScannerParams? = null
        var state: BIZCodeScanner.InternalState? = null

        // All four properties must be set before build(), since each is unwrapped with !!. Any
        // engine value other than "ATAMI" selects the ML Kit engine.
        fun build(): BIZCodeScannerEngine {
            return if (params?.engine == "ATAMI") {
                BIZCodeScannerEngineATAMI(
                    codeScanner!!, context!!, params!!, state!!
                )
            } else {
                BIZCodeScannerEngineMLKit(
                    codeScanner!!, context!!, params!!, state!!
                )
            }
        }
    }



    /**
     * バーコードが有効かを返します。
     * デフォルトでは
     *  - タッチ領域またはスキャンラインとバーコードの矩形が重なっているかどうか。
     *  - フォーマットが Code39 だったときチェックディジットを検証する設定で、チェックディジットが一致しているかどうか。
     *  - フォーマットが ITF だったときチェックディジットを検証する設定で、チェックディジットが一致しているかどうか。
     * という流れで成否判定を行っています。
     * @param result        スキャン結果
     * @return              有効かどうか
     */
    protected open fun isBarcodeDetected(result: BIZCodeScannerResult): Boolean {
        // クロップ領域を元画像のサイズで正規化する
        val area = RectF(state.cropRect.get()).apply {
            // The crop area is normalized to 0..1 so it shares coordinates with result.frame. For
            // example, a left edge of 160 in a 640-wide bitmap becomes 0.25.
            left /= state.originalBitmapWidth.toFloat()
            top /= state.originalBitmapHeight.toFloat()
            right /= state.originalBitmapWidth.toFloat()
            bottom /= state.originalBitmapHeight.toFloat()
        }
        val detectedRect = RectF(result.frame).apply {
            // With sourceType 3 only the x axis is mirrored, so a frame spanning 0.1..0.3 becomes
            // 0.7..0.9.
            if (params.sourceType == SOURCE_TYPE_FRONT_CAMERA) {
                // バーコード位置の矩形を左右反転して補正する
                set(
                    1f - result.frame.right, result.frame.top,
                    1f - result.frame.left, result.frame.bottom
                )
            }
        }
        // タッチ領域を表示しているときは、タッチ領域との重なりで判定する
        if (params.isTouchScanAreaMode) {
            // タッチしてから指定時間を過ぎて検出された結果は無効とする
            if (params.touchAreaDetectTime > 0f && state.touchTime.get() + (params.touchAreaDetectTime * 1000L).toLong() < result.detectedTimeMills) {
                return false
            }
            if (!isIntersectWithTouchArea(detectedRect, TOUCH_AREA_DETECT_THRESHOLD)) return false
        } else if ((0f < params.scanAreaLineHorizontal && params.scanAreaLineHorizontal < 1f) || (0f < params.scanAreaLineVertical && params.scanAreaLineVertical < 1f)) {
            val hFlag = if (0f < params.scanAreaLineHorizontal && params.scanAreaLineHorizontal < 1f) {
                isRectOnLine(
                    detectedRect,
                    area.left, area.top + area.height() * params.scanAreaLineHorizontal,
                    area.right, area.top + area.height() * params.scanAreaLineHorizontal
                )
            } else {
                true
            }
            val vFlag = if (0f < params.scanAreaLineVertical && params.scanAreaLineVertical < 1f) {
                isRectOnLine(
                    detectedRect,
                    area.left + area.width() * params.scanAreaLineVertical, area.top,
                    area.left + area.width() * params.scanAreaLineVertical, area.bottom
                )
            } else {
                true
            }

            if (!hFlag || !vFlag) return false
        }
        // 2: Code39
        if (result.format == BIZCodeScannerParams.FORMAT_CODE_39 && params.isCheckDigitCode39 && !checkModulus43(
                result.rawData
            )
        ) {
            return false
        }
        // 128: ITF
        if (result.format == BIZCodeScannerParams.FORMAT_ITF && params.isCheckDigitITF && !checkModulus10Weight3(
                result.value
            )
        ) {
            return false
        }
        return true
    }

    private fun checkModulus43(rawData: ByteArray?): Boolean {
        // Without raw data the check is skipped and the barcode counts as valid.
        if (rawData == null) {
            return true
        }
        // The last byte is the check character and the rest are summed. For example, "A1" sums to
        // 10 + 1 = 11, so its check character must be 'B'.
        val checkDigit = modulus43CharacterToNum(rawData[rawData.size - 1].toInt())
        var checkResult = 0L
        for (index in 0 until rawData.size - 1) {
            checkResult += modulus43CharacterToNum(rawData[index].toInt())
        }
        return checkResult % 43 == checkDigit.toLong()
    }

    // Code39 の文字を Modulus 43 の値に変換する
    private fun modulus43CharacterToNum(value: Int): Int {
        // ASCII '0'-'9' map to 0-9 and 'A'-'Z' to 10-35, then '-', '.', space, '$', '/', '+' and
        // '%' map to 36-42. Any other character counts as 0.
        return if (value in 48..57) {
            value - 48
        } else if (value in 65..90) {
            value - 55
        } else if (value == 45) {
            36
        } else if (value == 46) {
            37
        } else if (value == 32) {
            38
        } else if (value == 36) {
            39
        } else if (value == 47) {
            40
        } else if (value == 43) {
            41
        } else if (value == 37) {
            42
        } else {
            0
        }
    }

    private fun checkModulus10Weight3(rawData: String?): Boolean {
        val checkDigit = rawData!!.substring(rawData.length - 1).toInt()
        var checkResult = 0L
        // Digits are weighted 3, 1, 3, ... starting from the one left of the check digit. For
        // example, "123457" gives 5·3 + 4 + 3·3 + 2 + 1·3 = 33, and (10 - 3) % 10 = 7.
        for (index in 1 until rawData.length) {
            val num = rawData.substring(rawData.length - (index + 1), rawData.length - index)
                .toInt()
            checkResult += if (index % 2 != 0) {
                num * 3
            } else {
                num
            }
        }
        return (10L - (checkResult % 10L)) % 10L == checkDigit.toLong()
    }


    /**
     * 矩形がタッチされた領域の矩形と交わっているかどうかを判定します。
     * @param frame        調べる領域
     * @param threshold    重なり度合いの閾値。この値で指定した割合より多く重なっていればバーコードの読み取りが有効になります。
     * @return             バーコードの読み取りが有効かどうか
     */
    private fun isIntersectWithTouchArea(frame: RectF, threshold: Float): Boolean {
        val rect = RectF()
        return if (!rect.setIntersect(frame, state.touchArea.get())) {
            false
        } else {
            // The threshold applies to the smaller of the two areas, so a barcode lying wholly
            // inside a larger touch area still passes.
            rect.width() * rect.height() > min(
                frame.width() * frame.height(),
                state.touchArea.get().width() * state.touchArea.get().height()
            ) * threshold
        }
    }

    /**
     * Only exactly horizontal or vertical lines are tested, and the rectangle edges are inclusive.
     */
    private fun isRectOnLine(frame: RectF, p1x: Float, p1y: Float, p2x: Float, p2y: Float) = if (p1y == p2y) {
        // 水平方向の判定
        frame.top <= p1y && p1y <= frame.bottom
    } else if (p1x == p2x) {
        // 垂直方向の判定
        frame.left <= p2x && p2x <= frame.right
    } else {
        false
    }

}
