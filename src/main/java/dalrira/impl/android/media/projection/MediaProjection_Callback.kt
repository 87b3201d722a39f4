package dalrira.impl.android.media.projection

import android.media.projection.MediaProjection

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class MediaProjection_Callback (private val mOnCapturedContentResizeFunctor: NativeFunctor?,private val mOnCapturedContentVisibilityChangedFunctor: NativeFunctor?,private val mOnStopFunctor: NativeFunctor?): MediaProjection.Callback(), IFunctorResettable {
    override fun resetFunctor() { mOnCapturedContentResizeFunctor?.dispose()
    mOnCapturedContentVisibilityChangedFunctor?.dispose()
    mOnStopFunctor?.dispose() }

  override fun onCapturedContentResize(width: Int, height: Int): Unit {
    // Width and height go to the functor as one array, in that order.
    mOnCapturedContentResizeFunctor?.invoke(arrayOf(width, height))
  }

  override fun onCapturedContentVisibilityChanged(isVisible: Boolean): Unit {
    mOnCapturedContentVisibilityChangedFunctor?.invoke(arrayOf(isVisible))
  }

  override fun onStop(): Unit {
    // Stop carries no data, so the functor is invoked without an argument array.
    mOnStopFunctor?.invoke()
  }
}
