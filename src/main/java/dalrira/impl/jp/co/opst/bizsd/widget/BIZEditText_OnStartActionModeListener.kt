/*
 * Forwards the edit text's start-action-mode callback to a NativeFunctor, passing the ActionMode
 * even when it is null; a null functor skips the call, and resetFunctor disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import android.view.ActionMode

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZEditText

class BIZEditText_OnStartActionModeListener(
    private val mOnStartActionModeFunctor: NativeFunctor?
) : BIZEditText.OnStartActionModeListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnStartActionModeFunctor?.dispose() }

    override fun onStartActionMode(mode: ActionMode?)
    {
        (mOnStartActionModeFunctor ?: return).invoke(mode)
    }
}
