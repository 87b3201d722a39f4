/*
 * Forwards MediaPlayer completion to a native functor, invoked with no arguments; resetFunctor
 * disposes it, and a null functor makes both calls do nothing.
 */
package dalrira.impl.android.media

import android.media.MediaPlayer

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class MediaPlayer_OnCompletionListener (private val mOnCompletionFunctor: NativeFunctor?): MediaPlayer.OnCompletionListener, IFunctorResettable {
    override fun resetFunctor() { mOnCompletionFunctor?.dispose() }

  override fun onCompletion(mp: MediaPlayer?): Unit {
    mOnCompletionFunctor?.invoke()
  }
}
