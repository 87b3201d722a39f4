package dalrira.impl.jp.co.sato.android.printer

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.telrinia.android.printer.PrinterStatus

/**
 * Routes a status query's two outcomes to separate optional functors. Both the exception and the
 * status arrive as possibly null single elements. resetFunctor disposes both functors.
 */
public class OnGetStatusListener(
	private val mOnExceptionFunctor: NativeFunctor?,
	private val mOnGetStatusFunctor: NativeFunctor?): jp.co.telrinia.android.printer.OnGetStatusListener, IFunctorResettable {
	override fun onException(exception: Exception?): Unit {
		mOnExceptionFunctor?.invoke(
			arrayOf(exception)
		)
	}

	/**
	 * A null status is still forwarded, so the functor cannot rely on this callback alone to tell
	 * success from a missing result.
	 */
	override fun onGetStatus(status: PrinterStatus?): Unit {
		mOnGetStatusFunctor?.invoke(
			arrayOf(status)
		)
	}

	override fun resetFunctor() {
		mOnExceptionFunctor?.dispose()
		mOnGetStatusFunctor?.dispose()
	}
}
