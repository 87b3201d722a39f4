package dalrira.impl.android.media

import android.media.MediaPlayer

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class MediaPlayer_OnVideoSizeChangedListener (private val mOnVideoSizeChangedFunctor: NativeFunctor?): MediaPlayer.OnVideoSizeChangedListener, IFunctorResettable {
    override fun resetFunctor() { mOnVideoSizeChangedFunctor?.dispose() }

  override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int): Unit {
    // Width and height are packed into one array in that order; for example, a 1920 by 1080 frame
    // arrives as index 0 = 1920 and index 1 = 1080.
    mOnVideoSizeChangedFunctor?.invoke(arrayOf(width, height))
  }
}
