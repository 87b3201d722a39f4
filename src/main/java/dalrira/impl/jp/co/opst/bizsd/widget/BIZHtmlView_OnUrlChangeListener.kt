/*
 * Passes the URL from the HTML view's URL-change callback to a NativeFunctor, skipping the call
 * when the functor is null; resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZHtmlView

class BIZHtmlView_OnUrlChangeListener(
    private val mOnUrlChangeFunctor: NativeFunctor?
) : BIZHtmlView.OnUrlChangeListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnUrlChangeFunctor?.dispose() }

    override fun onUrlChange(url: String)
    {
        (mOnUrlChangeFunctor ?: return).invoke(url)
    }
}
