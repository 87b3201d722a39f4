/*
 * Bridges the double-tap callback to an optional native functor, passing the event in a
 * one-element array.
 */
package dalrira.impl.dalrira.util

import android.view.MotionEvent
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnDoubleTapListener(private val mOnDoubleTapFunctor: NativeFunctor?) : NativeGestureListener.OnDoubleTapListener, IFunctorResettable {
	override fun onDoubleTap(e: MotionEvent): Boolean {
		if (null == mOnDoubleTapFunctor) {
			// Without a functor the double tap is reported as false.
			return false
		}

		// The functor must return a Boolean.
		return (mOnDoubleTapFunctor(arrayOf(e)) as Boolean)
	}

	override fun resetFunctor() {
		mOnDoubleTapFunctor?.dispose()
	}
}
