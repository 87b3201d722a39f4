package dalrira.impl.android.speech.tts

import android.speech.tts.TextToSpeech

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class TextToSpeech_OnInitListener (private val mOnInitFunctor: NativeFunctor?): TextToSpeech.OnInitListener, IFunctorResettable {
    override fun resetFunctor() { mOnInitFunctor?.dispose() }

  override fun onInit(status: Int): Unit {
    // The status code is the only array element; a null functor ignores it.
    mOnInitFunctor?.invoke(arrayOf(status))
  }
}
