/*
 * Routes a print-cancel listener's two events to two separate optional functors. The cancel event
 * carries no arguments, and an exception is passed on as a one-element array.
 */
package dalrira.impl.jp.co.sato.android.printer

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

public class OnCancelPrintListener(
	private val mOnCancelPrintFunctor: NativeFunctor?,
	private val mOnExceptionFunctor: NativeFunctor?): jp.co.telrinia.android.printer.OnCancelPrintListener, IFunctorResettable {
	override fun onCancelPrint(): Unit {
		mOnCancelPrintFunctor?.invoke()
	}

	override fun onException(exception: Exception?): Unit {
		// The exception may be null and is forwarded as is.
		mOnExceptionFunctor?.invoke(
			arrayOf(exception)
		)
	}

	override fun resetFunctor() {
		mOnCancelPrintFunctor?.dispose()
		mOnExceptionFunctor?.dispose()
	}
}
