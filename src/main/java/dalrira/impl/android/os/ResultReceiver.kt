package dalrira.impl.android.os

import android.os.Bundle

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class ResultReceiver (handler: android.os.Handler?,private val mOnReceiveResultFunctor: NativeFunctor?): android.os.ResultReceiver(handler), IFunctorResettable {
    override fun resetFunctor() { mOnReceiveResultFunctor?.dispose() }

  override fun onReceiveResult(resultCode: Int, resultData: Bundle?): Unit {
    // resultData may be null and is still passed as the second array element.
    mOnReceiveResultFunctor?.invoke(arrayOf(resultCode, resultData))
  }
}
