/*
 * Forwards the HTML view's busy-status flag to a NativeFunctor as one Boolean argument, skipping
 * the call when the functor is null; resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZHtmlView

class BIZHtmlView_OnBusyStatusChangeListener(
    private val mOnBusyStatusChangeFunctor: NativeFunctor?
) : BIZHtmlView.OnBusyStatusChangeListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnBusyStatusChangeFunctor?.dispose() }

    override fun onBusyStatusChange(isBusy: Boolean)
    {
        (mOnBusyStatusChangeFunctor ?: return).invoke(isBusy)
    }
}
