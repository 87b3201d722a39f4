/*
 * Adapts an optional native functor to a view focus listener, forwarding only whether focus was
 * gained.
 */
package dalrira.impl.android.view

import android.view.View

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class View_OnFocusChangeListener(private val mOnFocusChangeFunctor: NativeFunctor?) : View.OnFocusChangeListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnFocusChangeFunctor?.dispose()
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if(mOnFocusChangeFunctor === null) return
        // The view is dropped, so one functor cannot tell which view changed focus.
        mOnFocusChangeFunctor.invoke(hasFocus)
    }
}
