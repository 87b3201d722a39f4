/*
 * Asks a NativeFunctor, given the target URL, for the Boolean that the HTML view's before-navigate
 * callback returns; resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZHtmlView

class BIZHtmlView_OnBeforeNavigateListener(
    private val mOnBeforeNavigateFunctor: NativeFunctor?
) : BIZHtmlView.OnBeforeNavigateListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnBeforeNavigateFunctor?.dispose() }

    override fun onBeforeNavigate(url: String): Boolean
    {
        // A null functor gives false; any result other than a Boolean makes the cast throw.
        return (mOnBeforeNavigateFunctor ?: return false)(url) as Boolean
    }
}
