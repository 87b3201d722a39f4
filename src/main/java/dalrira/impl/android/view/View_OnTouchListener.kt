/*
 * Adapts an optional native functor to a view touch listener, forwarding only the motion event.
 */
package dalrira.impl.android.view

import android.view.MotionEvent
import android.view.View

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class View_OnTouchListener(private val mOnTouchFunctor: NativeFunctor?) : View.OnTouchListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnTouchFunctor?.dispose()
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning false lets the touch reach the view's own handling.
        if(mOnTouchFunctor === null) return false
        // The functor must return a Boolean for this cast to succeed.
        return mOnTouchFunctor.invoke(event) as Boolean
    }
}
