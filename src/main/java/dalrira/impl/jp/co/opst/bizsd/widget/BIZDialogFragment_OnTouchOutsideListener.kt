/*
 * Routes the dialog fragment's touch-outside callback to a NativeFunctor called with no arguments,
 * and its Boolean result is returned; resetFunctor disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZDialogFragment

class BIZDialogFragment_OnTouchOutsideListener(
    private val mOnTouchOutsideFunctor: NativeFunctor?
) : BIZDialogFragment.OnTouchOutsideListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnTouchOutsideFunctor?.dispose() }

    override fun onTouchOutside(): Boolean
    {
        // A null functor gives false; otherwise the functor must return a Boolean, since any other
        // result makes the cast throw.
        return (mOnTouchOutsideFunctor ?: return false)() as Boolean
    }
}
