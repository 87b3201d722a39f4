package dalrira.impl.android.os

import android.os.Message

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class Handler (private val mHandleMessageFunctor: NativeFunctor?): android.os.Handler(), IFunctorResettable {
    override fun resetFunctor() { mHandleMessageFunctor?.dispose() }

  override fun handleMessage(msg: Message): Unit {
    // The Message is passed as the only element of the array.
    mHandleMessageFunctor?.invoke(arrayOf(msg))
  }
}
