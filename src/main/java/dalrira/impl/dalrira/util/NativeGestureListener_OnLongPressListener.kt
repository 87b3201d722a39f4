/*
 * Forwards long presses to an optional native functor in a one-element array; the callback returns
 * nothing, so any value the functor yields is dropped.
 */
package dalrira.impl.dalrira.util

import android.view.MotionEvent
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnLongPressListener(private val mOnLongPressFunctor: NativeFunctor?) : NativeGestureListener.OnLongPressListener, IFunctorResettable {
	override fun onLongPress(e: MotionEvent) {
		if (null == mOnLongPressFunctor) {
			return
		}

		mOnLongPressFunctor(arrayOf(e))
	}

	override fun resetFunctor() {
		mOnLongPressFunctor?.dispose()
	}
}
