/*
 * Forwards the show-press event to an optional native functor in a one-element array; nothing is
 * returned, and resetFunctor disposes the functor if present.
 */
package dalrira.impl.dalrira.util

import android.view.MotionEvent
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnShowPressListener(private val mOnShowPressFunctor: NativeFunctor?) : NativeGestureListener.OnShowPressListener, IFunctorResettable {
	override fun onShowPress(e: MotionEvent) {
		if (null == mOnShowPressFunctor) {
			return
		}

		mOnShowPressFunctor(arrayOf(e))
	}

	override fun resetFunctor() {
		mOnShowPressFunctor?.dispose()
	}

}
