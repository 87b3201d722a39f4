/*
 * Forwards the close event, with no arguments, to an optional NativeFunctor. resetFunctor disposes
 * the functor.
 */
package dalrira.impl.jp.co.sato.android.printer

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

public class OnCloseListener(
	private val mOnCloseFunctor: NativeFunctor?): jp.co.telrinia.android.printer.OnCloseListener, IFunctorResettable {
	override fun onClose(): Unit {
		mOnCloseFunctor?.invoke()
	}

	override fun resetFunctor() {
		mOnCloseFunctor?.dispose()
	}
}
