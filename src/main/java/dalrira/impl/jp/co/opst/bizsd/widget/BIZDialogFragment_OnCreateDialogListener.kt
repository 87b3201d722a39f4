/*
 * Hands the Dialog from the dialog fragment's create-dialog callback to a NativeFunctor as its
 * single argument, skipping the call when the functor is null; resetFunctor disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import android.app.Dialog

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZDialogFragment

class BIZDialogFragment_OnCreateDialogListener(
    private val mOnCreateDialogFunctor: NativeFunctor?
) : BIZDialogFragment.OnCreateDialogListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnCreateDialogFunctor?.dispose() }

    override fun onCreateDialog(dlg: Dialog)
    {
        (mOnCreateDialogFunctor ?: return).invoke(dlg)
    }
}
