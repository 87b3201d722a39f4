package dalrira.impl.android.speech.tts

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class UtteranceProgressListener (private val mOnAudioAvailableFunctor: NativeFunctor?,private val mOnBeginSynthesisFunctor: NativeFunctor?,private val mOnDoneFunctor: NativeFunctor?,private val mOnError1Functor: NativeFunctor?,private val mOnError2Functor: NativeFunctor?,private val mOnRangeStartFunctor: NativeFunctor?,private val mOnStartFunctor: NativeFunctor?,private val mOnStopFunctor: NativeFunctor?): android.speech.tts.UtteranceProgressListener(), IFunctorResettable {
    override fun resetFunctor() { mOnAudioAvailableFunctor?.dispose()
    mOnBeginSynthesisFunctor?.dispose()
    mOnDoneFunctor?.dispose()
    mOnError1Functor?.dispose()
    mOnError2Functor?.dispose()
    mOnRangeStartFunctor?.dispose()
    mOnStartFunctor?.dispose()
    mOnStopFunctor?.dispose() }

  override fun onAudioAvailable(utteranceId: String?, audio: ByteArray?): Unit {
    // The audio ByteArray is placed in the array as the second element.
    mOnAudioAvailableFunctor?.invoke(arrayOf(utteranceId, audio))
  }

  override fun onBeginSynthesis(utteranceId: String?, sampleRateInHz: Int, audioFormat: Int, channelCount: Int): Unit {
    mOnBeginSynthesisFunctor?.invoke(arrayOf(utteranceId, sampleRateInHz, audioFormat, channelCount))
  }

  override fun onDone(utteranceId: String?): Unit {
    mOnDoneFunctor?.invoke(arrayOf(utteranceId))
  }

  /**
   * The one-argument onError overload goes to mOnError1Functor, while the overload with an error
   * code goes to mOnError2Functor.
   */
  override fun onError(utteranceId: String?): Unit {
    mOnError1Functor?.invoke(arrayOf(utteranceId))
  }

  override fun onError(utteranceId: String?, errorCode: Int): Unit {
    mOnError2Functor?.invoke(arrayOf(utteranceId, errorCode))
  }

  override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int): Unit {
    // The array order is utteranceId, start, end, frame.
    mOnRangeStartFunctor?.invoke(arrayOf(utteranceId, start, end, frame))
  }

  override fun onStart(utteranceId: String?): Unit {
    mOnStartFunctor?.invoke(arrayOf(utteranceId))
  }

  override fun onStop(utteranceId: String?, interrupted: Boolean): Unit {
    // interrupted is passed as a Boolean second element.
    mOnStopFunctor?.invoke(arrayOf(utteranceId, interrupted))
  }
}
