/*
 * Hands the scale-begin callback to an optional native functor, passing the ScaleGestureDetector
 * in a one-element array.
 */
package dalrira.impl.dalrira.util

import android.view.ScaleGestureDetector
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnScaleBeginListener(private val mOnScaleBeginFunctor: NativeFunctor?) : NativeGestureListener.OnScaleBeginListener, IFunctorResettable {
	override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
		if (null == mOnScaleBeginFunctor) {
			// With no functor the callback returns false; otherwise the functor must return a
			// Boolean.
			return false
		}

		return (mOnScaleBeginFunctor(arrayOf(d)) as Boolean);
	}

	override fun resetFunctor() {
		mOnScaleBeginFunctor?.dispose()
	}
}
