/*
 * Forwards the dialog fragment's activity-created callback to a NativeFunctor with no arguments,
 * doing nothing when the functor is null; resetFunctor disposes that functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZDialogFragment

class BIZDialogFragment_OnActivityCreatedListener(
    private val mOnActivityCreatedFunctor: NativeFunctor?
) : BIZDialogFragment.OnActivityCreatedListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnActivityCreatedFunctor?.dispose() }

    override fun onActivityCreated()
    {
        (mOnActivityCreatedFunctor ?: return).invoke()
    }
}
