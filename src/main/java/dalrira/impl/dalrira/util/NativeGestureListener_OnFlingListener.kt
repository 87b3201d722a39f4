package dalrira.impl.dalrira.util

import android.view.MotionEvent
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnFlingListener(private val mOnFlingFunctor: NativeFunctor?) : NativeGestureListener.OnFlingListener, IFunctorResettable {
	override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
		if (null == mOnFlingFunctor) {
			return false
		}

		// Both events and the two velocities go in one array, in parameter order. The functor must
		// return a Boolean.
		return (mOnFlingFunctor(arrayOf(e1, e2, velocityX, velocityY)) as Boolean)
	}

	override fun resetFunctor() {
		mOnFlingFunctor?.dispose()
	}
}
