package jp.co.galmemex.bizsd.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The strip above the engine's container in the root fragment: as tall as the system status bar,
 * filled with the background the engine gives it.
 */
class BIZStatusBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val statusBarHeight: Int
        get() {
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id != 0) resources.getDimensionPixelSize(id) else 0
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(statusBarHeight, heightMeasureSpec)
        )
    }
}
