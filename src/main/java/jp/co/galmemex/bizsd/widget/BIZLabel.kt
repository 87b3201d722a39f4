/*
 * Draws only its background and passes touches to a GestureDetector fed by a
 * NativeGestureListener. Touches are handled only when built with isHandleTouch and the view is
 * clickable.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import dalrira.IFunctorResettable
import dalrira.resetFunctor
import dalrira.util.NativeGestureListener

/**
 * The generated one-argument constructor uses isHandleTouch = true.
 */
class BIZLabel @JvmOverloads constructor(context: Context, private val isHandleTouch: Boolean = true) : View(context), IFunctorResettable {

    val gestureListener = NativeGestureListener(this)
    private val gestureDetector = GestureDetector(context, gestureListener)
    private var backgroundDrawable: Drawable? = null

    /**
     * Keeps its own reference so resetFunctor can reach the drawable; the previous one is reset
     * first.
     */
    override fun setBackground(background: Drawable?) {
        backgroundDrawable.resetFunctor()
        backgroundDrawable = background
        super.setBackground(background)
    }

    override fun resetFunctor() {
        backgroundDrawable?.resetFunctor()
        gestureListener.resetFunctor()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (isHandleTouch && isClickable) {
            return gestureDetector.onTouchEvent(ev)
        }
        // Returning false leaves the gesture to the parent, and this view gets no further events
        // of it.
        return false
    }
}
