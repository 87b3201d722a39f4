/*
 * Forwards the end of a scale gesture to an optional native functor, passing the detector in a
 * one-element array; the functor's result is ignored.
 */
package dalrira.impl.dalrira.util

import android.view.ScaleGestureDetector
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.NativeGestureListener

internal class NativeGestureListener_OnScaleEndListener(private val mOnScaleEndFunctor: NativeFunctor?) : NativeGestureListener.OnScaleEndListener, IFunctorResettable {
	override fun onScaleEnd(d: ScaleGestureDetector) {
		if (null == mOnScaleEndFunctor) {
			return
		}

		mOnScaleEndFunctor(arrayOf(d))
	}

	override fun resetFunctor() {
		mOnScaleEndFunctor?.dispose()
	}

}
