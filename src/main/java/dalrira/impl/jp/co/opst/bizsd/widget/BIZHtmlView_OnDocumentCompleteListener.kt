/*
 * Passes the URL from the HTML view's document-complete callback to a NativeFunctor, doing nothing
 * when the functor is null; resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZHtmlView

class BIZHtmlView_OnDocumentCompleteListener(
    private val mOnDocumentCompleteFunctor: NativeFunctor?
) : BIZHtmlView.OnDocumentCompleteListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnDocumentCompleteFunctor?.dispose() }

    override fun onDocumentComplete(url: String)
    {
        (mOnDocumentCompleteFunctor ?: return).invoke(url)
    }
}
