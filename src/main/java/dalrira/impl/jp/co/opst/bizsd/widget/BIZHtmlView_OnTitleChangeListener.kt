/*
 * Passes the title from the HTML view's title-change callback to a NativeFunctor, doing nothing
 * when the functor is null; resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZHtmlView

class BIZHtmlView_OnTitleChangeListener(
    private val mOnTitleChangeFunctor: NativeFunctor?
) : BIZHtmlView.OnTitleChangeListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnTitleChangeFunctor?.dispose() }

    override fun onTitleChange(title: String)
    {
        (mOnTitleChangeFunctor ?: return).invoke(title)
    }
}
