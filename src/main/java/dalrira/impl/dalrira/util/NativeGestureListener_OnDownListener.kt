/*
 * Forwards the down event to an optional native functor in a one-element array and returns its
 * Boolean result.
 */
package dalrira.impl.dalrira.util

import android.view.MotionEvent
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnDownListener(private val mOnDownFunctor: NativeFunctor?) : NativeGestureListener.OnDownListener, IFunctorResettable {
	override fun onDown(e: MotionEvent): Boolean {
		if (null == mOnDownFunctor) {
			return false
		}

		return (mOnDownFunctor(arrayOf(e)) as Boolean)
	}

	/**
	 * Disposing is skipped when no functor was given.
	 */
	override fun resetFunctor() {
		mOnDownFunctor?.dispose()
	}
}
