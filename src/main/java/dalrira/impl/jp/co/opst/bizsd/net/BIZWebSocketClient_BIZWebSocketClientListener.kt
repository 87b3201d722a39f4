/*
 * Implements the WebSocket client listener by routing each of its five callbacks to its own
 * functor. Text and binary messages pass the message as the only argument, while close, connect
 * and error events call their functor with no arguments. resetFunctor() disposes all five
 * functors, and a null functor makes its callback a no-op.
 */
package dalrira.impl.jp.co.opst.bizsd.net

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.net.BIZWebSocketClient

/**
 * 生成された jp.co.galmemex.bizsd.net.BIZWebSocketClient.BIZWebSocketClientListener の実装です。
 *
 * @property   mOnStringMessageFunctor onStringMessage(message:String) の実装
 * @property   mOnByteMessageFunctor onByteMessage(message:ByteArray) の実装
 * @property   mOnClosedFunctor onClosed() の実装
 * @property   mOnConnectedFunctor onConnected() の実装
 * @property   mOnErrorFunctor onError() の実装
 */
class BIZWebSocketClient_BIZWebSocketClientListener(private val mOnStringMessageFunctor: NativeFunctor?
                                                    , private val mOnByteMessageFunctor: NativeFunctor?
                                                    , private val mOnClosedFunctor: NativeFunctor?
                                                    , private val mOnConnectedFunctor: NativeFunctor?
                                                    , private val mOnErrorFunctor: NativeFunctor?) : BIZWebSocketClient.BIZWebSocketClientListener, IFunctorResettable
{
    override fun resetFunctor()
    {
        // Each functor is disposed independently, so a null one is skipped without affecting the
        // rest.
        mOnStringMessageFunctor?.dispose()
        mOnByteMessageFunctor?.dispose()
        mOnClosedFunctor?.dispose()
        mOnConnectedFunctor?.dispose()
        mOnErrorFunctor?.dispose()
    }


    override fun onStringMessage(message: String)
    {
        mOnStringMessageFunctor?.invoke(message)
    }
    override fun onByteMessage(message: ByteArray)
    {
        // The byte array is handed over as is and is not copied here.
        mOnByteMessageFunctor?.invoke(message)
    }
    override fun onClosed()
    {
        mOnClosedFunctor?.invoke()
    }
    override fun onConnected()
    {
        mOnConnectedFunctor?.invoke()
    }
    override fun onError()
    {
        mOnErrorFunctor?.invoke()
    }

}
