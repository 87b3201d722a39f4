/*
 * Passes the URL from the HTML view's create-window callback to a NativeFunctor, skipping the call
 * when the functor is null; resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZHtmlView

class BIZHtmlView_OnCreateWindowListener(
    private val mOnCreateWindowFunctor: NativeFunctor?
) : BIZHtmlView.OnCreateWindowListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnCreateWindowFunctor?.dispose() }

    override fun onCreateWindow(url: String)
    {
        (mOnCreateWindowFunctor ?: return).invoke(url)
    }
}
