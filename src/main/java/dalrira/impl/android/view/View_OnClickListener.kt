/*
 * Adapts an optional native functor to a view click listener; onClick calls it with no arguments,
 * so the functor never learns which view was clicked.
 */
package dalrira.impl.android.view

import android.view.View

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class View_OnClickListener(private val mOnClickFunctor: NativeFunctor?) : View.OnClickListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnClickFunctor?.dispose()
    }

    override fun onClick(v: View?) {
        if(mOnClickFunctor === null) return
        mOnClickFunctor.invoke()
    }
}
