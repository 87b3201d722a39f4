/*
 * Forwards the list view's double-click callback to a NativeFunctor as pos, x and y Int arguments
 * in that order; a null functor skips the call, and resetFunctor disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZListView

class BIZListView_OnItemDoubleClickListener(
    private val mOnItemDoubleClickFunctor: NativeFunctor?
) : BIZListView.OnItemDoubleClickListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnItemDoubleClickFunctor?.dispose() }

    override fun onItemDoubleClick(pos: Int, x: Int, y: Int)
    {
        (mOnItemDoubleClickFunctor ?: return).invoke(pos, x, y)
    }
}
