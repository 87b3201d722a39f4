/*
 * Adapts the IJAccrTestListener1 callback to an optional native functor: the callback calls it
 * with no arguments, and resetFunctor disposes it when present.
 */
package dalrira.impl.dalrira.test

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class IJAccrTestListener1(private val mOnSimpleCallbackFunctor: NativeFunctor?) : dalrira.test.IJAccrTestListener1, IFunctorResettable {
	override fun onSimpleCallback() {
		if (null == mOnSimpleCallbackFunctor) {
			return
		}

		mOnSimpleCallbackFunctor()
	}

	override fun resetFunctor() {
		if (null != mOnSimpleCallbackFunctor) {
			mOnSimpleCallbackFunctor.dispose()
		}
	}
}
