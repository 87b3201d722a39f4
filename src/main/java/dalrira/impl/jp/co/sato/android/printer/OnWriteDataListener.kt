package dalrira.impl.jp.co.sato.android.printer

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

/**
 * Routes a write-data listener's outcomes to two optional functors. The exception and the byte
 * array are each forwarded as a possibly null single element. resetFunctor disposes both functors.
 */
public class OnWriteDataListener(
	private val mOnExceptionFunctor: NativeFunctor?,
	private val mOnWriteDataFunctor: NativeFunctor?): jp.co.telrinia.android.printer.OnWriteDataListener, IFunctorResettable {
	override fun onException(exception: Exception?): Unit {
		mOnExceptionFunctor?.invoke(
			arrayOf(exception)
		)
	}

	override fun onWriteData(data: ByteArray?): Unit {
		// The array reference goes to the functor as is.
		mOnWriteDataFunctor?.invoke(
			arrayOf(data)
		)
	}

	override fun resetFunctor() {
		mOnExceptionFunctor?.dispose()
		mOnWriteDataFunctor?.dispose()
	}
}
