/*
 * Forwards each scale update to an optional native functor with the detector in a one-element
 * array, returning false when there is no functor.
 */
package dalrira.impl.dalrira.util

import android.view.ScaleGestureDetector
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnScaleListener(private val mOnScaleFunctor: NativeFunctor?) : NativeGestureListener.OnScaleListener, IFunctorResettable {
	override fun onScale(d: ScaleGestureDetector): Boolean {
		if (null == mOnScaleFunctor) {
			return false
		}

		// The functor must return a Boolean.
		return (mOnScaleFunctor(arrayOf(d)) as Boolean);
	}

	override fun resetFunctor() {
		mOnScaleFunctor?.dispose()
	}
}
