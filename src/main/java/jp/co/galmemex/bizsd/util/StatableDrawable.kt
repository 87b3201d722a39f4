/*
 * Base for drawables whose statefulness is fixed at construction. When it is true, state, level
 * and bounds changes all call invalidateSelf, and the first two return true so the framework
 * redraws; when false they do nothing. Opacity reports UNKNOWN and alpha and color filter settings
 * are ignored, so subclasses supply only draw.
 */
package jp.co.galmemex.bizsd.util

import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * 状態付きのDrawableの実装クラス
 *
 * 状態変化時に再描画するメソッド
 * - isStateful
 * - onStateChange
 * - onLevelChange
 * - onBoundsChange
 */
abstract class StatableDrawable(private val _isStateful : Boolean) : Drawable() {

    override fun isStateful(): Boolean {
        return _isStateful
    }

    /* --------------------------------------------------------
     * over rides
     * -------------------------------------------------------- */
    override fun onStateChange(state : IntArray): Boolean {
        if(isStateful()) {
            invalidateSelf()
            return true
        }
        return false
    }
    override fun onLevelChange(level : Int): Boolean {
        if(isStateful()) {
            invalidateSelf()
            return true
        }
        return false
    }
    override fun onBoundsChange(bounds : Rect) {
        if(isStateful()) {
            invalidateSelf()
        }
    }
    override fun getOpacity(): Int { return PixelFormat.UNKNOWN }
    override fun setAlpha(alpha : Int) {}
    override fun setColorFilter(colorFilter : ColorFilter?) {}
}
