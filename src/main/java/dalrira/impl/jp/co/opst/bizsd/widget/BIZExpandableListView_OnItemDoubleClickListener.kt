/*
 * Forwards the expandable list view's double-click callback to a NativeFunctor as three Int
 * arguments in the order pos, x, y; a null functor skips the call, and resetFunctor disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZExpandableListView

class BIZExpandableListView_OnItemDoubleClickListener(
    private val mOnItemDoubleClickFunctor: NativeFunctor?
) : BIZExpandableListView.OnItemDoubleClickListener,
    IFunctorResettable
{
    override fun resetFunctor() { mOnItemDoubleClickFunctor?.dispose() }

    override fun onItemDoubleClick(pos: Int, x: Int, y: Int)
    {
        (mOnItemDoubleClickFunctor ?: return).invoke(pos, x, y)
    }
}
