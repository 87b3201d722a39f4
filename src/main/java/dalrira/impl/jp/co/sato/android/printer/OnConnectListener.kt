/*
 * Routes a connect listener's success and failure events to two separate optional functors.
 * Success passes no arguments, and failure passes the possibly null exception in a one-element
 * array.
 */
package dalrira.impl.jp.co.sato.android.printer

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

public class OnConnectListener(
	private val mOnConnectFunctor: NativeFunctor?,
	private val mOnExceptionFunctor: NativeFunctor?): jp.co.telrinia.android.printer.OnConnectListener, IFunctorResettable {
	override fun onConnect(): Unit {
		mOnConnectFunctor?.invoke()
	}

	override fun onException(exception: Exception?): Unit {
		mOnExceptionFunctor?.invoke(
			arrayOf(exception)
		)
	}

	override fun resetFunctor() {
		mOnConnectFunctor?.dispose()
		mOnExceptionFunctor?.dispose()
	}
}
