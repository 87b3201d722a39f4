/*
 * Subclasses the external service connection, passing context and paramsJSON straight to the base
 * constructor. Its two callbacks go to separate functors: bound-state changes to one and received
 * events to the other. resetFunctor() disposes both functors, and either one may be null to ignore
 * its callback.
 */
package dalrira.impl.jp.co.opst.bizsd.ffi

import android.content.Context

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

/**
 * 生成された ExternalServiceConnection の実装です。
 *
 * @property   mOnBoundStateChangedFunctor onBoundStateChanged(newState:ExternalServiceConnection.BoundState) の実装
 * @property   mOnEventReceivedFunctor onEventReceived(eventName:String,eventTarget:String,eventParamJSON:String,usingProtocolVersion:Int) の実装
 */
class ExternalServiceConnection(context: Context,
                                paramsJSON: String,
                                private val mOnBoundStateChangedFunctor:NativeFunctor?,
                                private val mOnEventReceivedFunctor:NativeFunctor?)
    : jp.co.galmemex.bizsd.ffi.ExternalServiceConnection(context, paramsJSON),IFunctorResettable
{
    override fun resetFunctor()
    {
        mOnBoundStateChangedFunctor?.dispose()
        mOnEventReceivedFunctor?.dispose()
    }

    override fun onBoundStateChanged(newState: jp.co.galmemex.bizsd.ffi.ExternalServiceConnection.BoundState)
    {
        mOnBoundStateChangedFunctor?.invoke(newState)
    }

    override fun onEventReceived(eventName: String, eventTarget: String, eventParamJSON: String, usingProtocolVersion: Int)
    {
        // The four event values are passed positionally in declaration order: name, target,
        // parameter JSON, then protocol version.
        mOnEventReceivedFunctor?.invoke(eventName,eventTarget,eventParamJSON,usingProtocolVersion)
    }
}
