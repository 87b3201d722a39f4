/*
 * Passes the json string from the HTML view's posted-message callback to a NativeFunctor as it
 * arrives, skipping the call when the functor is null; resetFunctor disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZHtmlView

class BIZHtmlView_OnPostedMessageReceivedListener(
    private val mOnPostedMessageReceivedFunctor: NativeFunctor?
) : BIZHtmlView.OnPostedMessageReceivedListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnPostedMessageReceivedFunctor?.dispose() }

    override fun onPostedMessageReceived(json: String)
    {
        (mOnPostedMessageReceivedFunctor ?: return).invoke(json)
    }
}
