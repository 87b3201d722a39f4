/*
 * Adapts an optional native functor to a view long-click listener, calling it without arguments.
 */
package dalrira.impl.android.view

import android.view.View

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class View_OnLongClickListener(private val mOnLongClickFunctor: NativeFunctor?) : View.OnLongClickListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnLongClickFunctor?.dispose()
    }

    override fun onLongClick(v: View?): Boolean {
        // False means the long click is not consumed, so Android goes on with its default
        // handling.
        if(mOnLongClickFunctor === null) return false
        return mOnLongClickFunctor.invoke() as Boolean
    }
}
