/*
 * Forwards the HTML view's navigate-error callback to a NativeFunctor as two String arguments, url
 * then description; a null functor skips the call, and resetFunctor disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZHtmlView

class BIZHtmlView_OnNavigateErrorListener(
    private val mOnNavigateErrorFunctor: NativeFunctor?
) : BIZHtmlView.OnNavigateErrorListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnNavigateErrorFunctor?.dispose() }

    override fun onNavigateError(url: String, description: String)
    {
        (mOnNavigateErrorFunctor ?: return).invoke(url, description)
    }
}
