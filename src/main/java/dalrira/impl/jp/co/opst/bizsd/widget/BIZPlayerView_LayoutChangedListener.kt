/*
 * Forwards the player view's layout-changed event, with no arguments, to an optional
 * NativeFunctor. A null functor makes the event a no-op.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

public class BIZPlayerView_LayoutChangedListener(
	private val mOnLayoutChangedFunctor: NativeFunctor?): jp.co.galmemex.bizsd.widget.BIZPlayerView.LayoutChangedListener, IFunctorResettable {
	override fun onLayoutChanged(): Unit {
		mOnLayoutChangedFunctor?.invoke()
	}

	override fun resetFunctor() {
		mOnLayoutChangedFunctor?.dispose()
	}
}
