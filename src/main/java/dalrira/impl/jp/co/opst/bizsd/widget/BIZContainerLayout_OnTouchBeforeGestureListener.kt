/*
 * Relays each touch event that BIZContainerLayout reports before gesture handling to an optional
 * native functor as its only argument, which may be null; with no functor nothing happens, and
 * resetFunctor disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import android.view.MotionEvent

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZContainerLayout

class BIZContainerLayout_OnTouchBeforeGestureListener(
        private val mOnTouchBeforeGestureFunctor: NativeFunctor?
) : BIZContainerLayout.OnTouchBeforeGestureListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnTouchBeforeGestureFunctor?.dispose()
    }

    override fun onTouchBeforeGesture(ev: MotionEvent?) {
        val functor = mOnTouchBeforeGestureFunctor ?: return
        functor.invoke(arrayOf<Any?>(ev))
    }
}
