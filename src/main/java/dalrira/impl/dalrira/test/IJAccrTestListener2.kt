/*
 * Routes three IJAccrTestListener2 callbacks to three optional native functors, one per callback;
 * each callback packs its arguments into one array in parameter order and casts the functor's
 * result back to its return type.
 */
package dalrira.impl.dalrira.test

import android.graphics.Rect
import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class IJAccrTestListener2(private val mOnStringCallbackFunctor: NativeFunctor?
                                   , private val mOnRectCallbackFunctor: NativeFunctor?
                                   , private val mOnPrimitiveCallbackFunctor: NativeFunctor?) : dalrira.test.IJAccrTestListener2, IFunctorResettable {
	override fun onStringCallback(s1: String, s2: String, i3: Array<String>) : String? {
		if (null == mOnStringCallbackFunctor) return null

		return (mOnStringCallbackFunctor(arrayOf(s1, s2, i3)) as String?)
	}

	override fun onRectCallback(r1: Rect, r2: Rect, r3: Array<Rect>): Rect? {
		if (null == mOnRectCallbackFunctor) return null

		return (mOnRectCallbackFunctor(arrayOf(r1, r2, r3)) as Rect?)
	}

	override fun onPrimitiveCallback(i1: Int, i2: Int, i3: IntArray) : Int {
		// With no functor this callback returns 0, since Int cannot be null, while the string and
		// rect callbacks return null.
		if (null == mOnPrimitiveCallbackFunctor) return 0

		return (mOnPrimitiveCallbackFunctor(arrayOf(i1, i2, i3)) as Int)
	}

	/**
	 * Each functor is checked and disposed on its own, so a null one does not stop the others from
	 * being disposed.
	 */
	override fun resetFunctor() {
		if (null != mOnStringCallbackFunctor) {
			mOnStringCallbackFunctor.dispose()
		}

		if (null != mOnRectCallbackFunctor) {
			mOnRectCallbackFunctor.dispose()
		}

		if (null != mOnPrimitiveCallbackFunctor) {
			mOnPrimitiveCallbackFunctor.dispose()
		}
	}
}
