/*
 * Adapts an optional native functor to a view's system UI visibility listener, forwarding only the
 * new visibility flags.
 */
package dalrira.impl.android.view

import android.view.View

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class View_OnSystemUiVisibilityChangeListener(private val mOnSystemUiVisibilityChangeFunctor: NativeFunctor?) : View.OnSystemUiVisibilityChangeListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnSystemUiVisibilityChangeFunctor?.dispose()
    }

    /**
     * The visibility value is a bit set of View system UI flags, passed through as a plain Int.
     */
    override fun onSystemUiVisibilityChange(visibility: Int) {
        if(mOnSystemUiVisibilityChangeFunctor === null) return
        mOnSystemUiVisibilityChangeFunctor.invoke(visibility)
    }
}
