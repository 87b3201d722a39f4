package jp.co.galmemex.bizsd.ffi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import org.json.JSONObject

/**
 * paramsJSON が示す外部サービス ({"packageName", "className", "action"}) にバインドし、
 * バインド状態を onBoundStateChanged で知らせる。
 */
open class ExternalServiceConnection(context: Context, paramsJSON: String) {

    enum class BoundState { UNBOUND, BINDING, BOUND }

    interface FunctionGroup {
        fun availableFunctions(): Set<String>
        fun invoke(context: Context, functionName: String, params: Map<String, Any?>): Any?
    }

    var boundState = BoundState.UNBOUND
        private set

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) = changeBoundState(BoundState.BOUND)
        override fun onServiceDisconnected(name: ComponentName?) = changeBoundState(BoundState.UNBOUND)
    }

    init {
        val params = JSONObject(paramsJSON)
        val intent = Intent().setClassName(params.getString("packageName"), params.getString("className"))
        params.optString("action").takeIf { it.isNotEmpty() }?.let { intent.action = it }
        changeBoundState(BoundState.BINDING)
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            changeBoundState(BoundState.UNBOUND)
        }
    }

    private fun changeBoundState(newState: BoundState) {
        boundState = newState
        onBoundStateChanged(newState)
    }

    open fun onBoundStateChanged(newState: BoundState) {
    }

    open fun onEventReceived(eventName: String, eventTarget: String, eventParamJSON: String, usingProtocolVersion: Int) {
    }
}
