/*
 * Forwards scroll events to an optional native functor and returns its Boolean result, or false
 * without one.
 */
package dalrira.impl.dalrira.util

import android.view.MotionEvent
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnScrollListener(private val mOnScrollFunctor: NativeFunctor?) : NativeGestureListener.OnScrollListener, IFunctorResettable {
	override fun onScroll(e1: MotionEvent, e2: MotionEvent, dX: Float, dY: Float): Boolean {
		if (null == mOnScrollFunctor) {
			return false
		}

		// Both events and the two distances go in one array, in parameter order.
		return (mOnScrollFunctor(arrayOf(e1, e2, dX, dY)) as Boolean)
	}

	override fun resetFunctor() {
		mOnScrollFunctor?.dispose()
	}
}
