package dalrira.impl.android.media

import android.media.SoundPool

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class SoundPool_OnLoadCompleteListener (private val mOnLoadCompleteFunctor: NativeFunctor?): SoundPool.OnLoadCompleteListener, IFunctorResettable {
    override fun resetFunctor() { mOnLoadCompleteFunctor?.dispose() }

  override fun onLoadComplete(soundPool: SoundPool?, sampleId: Int, status: Int): Unit {
    // The sample id comes first and the status second; the soundPool argument is not passed on.
    mOnLoadCompleteFunctor?.invoke(arrayOf(sampleId, status))
  }
}
