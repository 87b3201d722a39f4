/*
 * Adapts an optional native functor to a view key listener, forwarding the key code and event but
 * not the view.
 */
package dalrira.impl.android.view

import android.view.KeyEvent
import android.view.View

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class View_OnKeyListener(private val mOnKeyFunctor: NativeFunctor?) : View.OnKeyListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnKeyFunctor?.dispose()
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // False leaves the key event unconsumed so that normal handling continues.
        if(mOnKeyFunctor === null) return false
        return mOnKeyFunctor.invoke(keyCode, event) as Boolean
    }
}
