/*
 * Passes the DialogInterface from the dialog fragment's dismiss callback straight to a
 * NativeFunctor, doing nothing if the functor is null; resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import android.content.DialogInterface

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZDialogFragment

class BIZDialogFragment_OnDismissListener(
    private val mOnDismissFunctor: NativeFunctor?
) : BIZDialogFragment.OnDismissListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnDismissFunctor?.dispose() }

    override fun onDismiss(dialogInterface: DialogInterface)
    {
        (mOnDismissFunctor ?: return).invoke(dialogInterface)
    }
}
