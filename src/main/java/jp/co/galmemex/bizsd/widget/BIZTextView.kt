/*
 * A text view that passes its previous click listener to IFunctorResettable.resetFunctor whenever
 * a new one is set, and that consumes no touches when it is neither clickable nor long-clickable.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatTextView

import dalrira.IFunctorResettable
import dalrira.resetFunctor

class BIZTextView @JvmOverloads constructor(context: Context) :
    AppCompatTextView(context), IFunctorResettable {
    private var onClickListener: OnClickListener? = null

    override fun setOnClickListener(l: OnClickListener?) {
        // The previous listener is passed even when it is null, before the field is replaced.
        IFunctorResettable.resetFunctor(onClickListener)
        onClickListener = l
        super.setOnClickListener(l)
    }

    override fun resetFunctor() {
        setOnClickListener(null)
    }

    /**
     * A view that is neither clickable nor long-clickable does not consume touches.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isClickable && !isLongClickable) return false
        return super.onTouchEvent(ev)
    }
}
