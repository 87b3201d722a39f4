/*
 * Relays each touch event that BIZContainerLayout reports after gesture handling to an optional
 * native functor, passing the event, possibly null, and whether a gesture handled it; resetFunctor
 * disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import android.view.MotionEvent

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZContainerLayout

class BIZContainerLayout_OnTouchAfterGestureListener(
        private val mOnTouchAfterGestureFunctor: NativeFunctor?
) : BIZContainerLayout.OnTouchAfterGestureListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnTouchAfterGestureFunctor?.dispose()
    }

    override fun onTouchAfterGesture(ev: MotionEvent?, isGestureHandled: Boolean) {
        val functor = mOnTouchAfterGestureFunctor ?: return
        functor.invoke(arrayOf<Any?>(ev, isGestureHandled))
    }
}
