/*
 * Forwards the single-tap-up event to an optional native functor in a one-element array and
 * returns its Boolean result.
 */
package dalrira.impl.dalrira.util

import android.view.MotionEvent
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnSingleTapUpListener(private val mOnSingleTapUpFunctor: NativeFunctor?) : NativeGestureListener.OnSingleTapUpListener, IFunctorResettable {
	override fun onSingleTapUp(e: MotionEvent): Boolean {
		if (null == mOnSingleTapUpFunctor) {
			// No functor means the tap is reported as false.
			return false
		}

		return (mOnSingleTapUpFunctor(arrayOf(e)) as Boolean)
	}

	override fun resetFunctor() {
		mOnSingleTapUpFunctor?.dispose()
	}
}
