/*
 * Forwards a pulldown list's selection change to an optional NativeFunctor as a one-element array
 * holding the selected position. A null functor ignores the event.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

public class BIZPulldownList_OnSelectionChangeListener(
	private val mOnSelectionChangedFunctor: NativeFunctor?): jp.co.galmemex.bizsd.widget.BIZPulldownList.OnSelectionChangeListener, IFunctorResettable {
	override fun onSelectionChanged(pos: Int): Unit {
		mOnSelectionChangedFunctor?.invoke(
			arrayOf(pos)
		)
	}

	override fun resetFunctor() {
		mOnSelectionChangedFunctor?.dispose()
	}
}
