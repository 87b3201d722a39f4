package dalrira.impl.dalrira.util

import android.view.MotionEvent
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnFlingListener(private val mOnFlingFunctor: NativeFunctor?) : NativeGestureListener.OnFlingListener, IFunctorResettable {
	override fun onFling(e1: MotionEvent, e2: MotionEvent, dX: Float, dY: Float): Boolean {
		if (null == mOnFlingFunctor) {
			return false
		}

		// Both events and the two deltas go in one array, in parameter order. The functor must
		// return a Boolean.
		return (mOnFlingFunctor(arrayOf(e1, e2, dX, dY)) as Boolean)
	}

	override fun resetFunctor() {
		mOnFlingFunctor?.dispose()
	}
}
