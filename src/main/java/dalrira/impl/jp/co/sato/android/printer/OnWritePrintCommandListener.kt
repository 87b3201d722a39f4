package dalrira.impl.jp.co.sato.android.printer

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

/**
 * Routes a print-command write's outcomes to two optional functors. Completion carries no
 * arguments, and failure passes the possibly null exception in a one-element array. resetFunctor
 * disposes both functors.
 */
public class OnWritePrintCommandListener(
	private val mOnExceptionFunctor: NativeFunctor?,
	private val mOnWritePrintCommandFunctor: NativeFunctor?): jp.co.telrinia.android.printer.OnWritePrintCommandListener, IFunctorResettable {
	override fun onException(exception: Exception?): Unit {
		mOnExceptionFunctor?.invoke(
			arrayOf(exception)
		)
	}

	override fun onWritePrintCommand(): Unit {
		mOnWritePrintCommandFunctor?.invoke()
	}

	override fun resetFunctor() {
		mOnExceptionFunctor?.dispose()
		mOnWritePrintCommandFunctor?.dispose()
	}
}
