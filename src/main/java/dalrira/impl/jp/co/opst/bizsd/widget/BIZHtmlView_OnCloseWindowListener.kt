/*
 * Forwards the HTML view's close-window callback to a NativeFunctor with no arguments, doing
 * nothing when the functor is null; resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZHtmlView

class BIZHtmlView_OnCloseWindowListener(
    private val mOnCloseWindowFunctor: NativeFunctor?
) : BIZHtmlView.OnCloseWindowListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnCloseWindowFunctor?.dispose() }

    override fun onCloseWindow()
    {
        (mOnCloseWindowFunctor ?: return).invoke()
    }
}
