/*
 * Forwards a popup menu's selection change to an optional NativeFunctor. resetFunctor disposes the
 * functor, and a null functor silently drops events.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZPopupMenu

public class BIZPopupMenu_OnSelectionChangedListener(
	private val mOnSelectionChangedFunctor: NativeFunctor?): jp.co.galmemex.bizsd.widget.BIZPopupMenu.OnSelectionChangedListener, IFunctorResettable {
	override fun onSelectionChanged(menuItem: BIZPopupMenu.BIZPopupMenuItem, pos: Int): Unit {
		// Argument order is fixed: the selected item first, then its position.
		mOnSelectionChangedFunctor?.invoke(
			arrayOf(menuItem, pos)
		)
	}

	override fun resetFunctor() {
		mOnSelectionChangedFunctor?.dispose()
	}
}
