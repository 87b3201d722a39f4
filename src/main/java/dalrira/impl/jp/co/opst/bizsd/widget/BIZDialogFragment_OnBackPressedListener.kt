/*
 * Routes the dialog fragment's back-press callback to a NativeFunctor called with no arguments,
 * and its Boolean result is returned; resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZDialogFragment

class BIZDialogFragment_OnBackPressedListener(
    private val mOnBackPressedFunctor: NativeFunctor?
) : BIZDialogFragment.OnBackPressedListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnBackPressedFunctor?.dispose() }

    override fun onBackPressed(): Boolean
    {
        // A null functor gives false; otherwise the functor must return a Boolean, because any
        // other result makes the cast throw.
        return (mOnBackPressedFunctor ?: return false)() as Boolean
    }
}
