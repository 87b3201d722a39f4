/*
 * Binds to the service described by paramsJSON as soon as it is constructed, and reports each
 * bound-state change through the open callbacks. Incoming messages arrive on a main-looper
 * Handler. The hello reply picks the Marshaller version, events go to onEventReceived, and each
 * invoke request runs a FunctionGroup on a worker thread that replies with the same call id. The
 * binding is dropped when the hosting activity is destroyed.
 */
package jp.co.galmemex.bizsd.ffi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.MarshallerV1
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v2.MarshallerV2
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

/**
 * paramsJSON が示す外部サービス ({"packageName", "className", "action"}) にバインドし、
 * バインド状態を onBoundStateChanged で知らせる。
 *
 * サービスとは Messenger の Bundle でやり取りする:
 * - MSG_HELLO: 接続時に "protocolVersions" (IntArray) を送り、サービスは "helloResult" (HelloResult) で答える。
 *   その usingProtocolVersion の Marshaller を使う。
 * - MSG_EVENT: サービスから "eventName", "eventTarget", "eventParamJSON"。onEventReceived で知らせる。
 * - MSG_INVOKE: サービスから "functionName", "paramsJSON" (arg1 は呼び出し番号)。同じ arg1 の MSG_INVOKE で
 *   "result" (formatInvokeResult の結果) か "error" を返す。
 */
open class ExternalServiceConnection(private val context: Context, paramsJSON: String) {

    enum class BoundState { UNBOUND, BINDING, BOUND }

    interface FunctionGroup {
        fun availableFunctions(): Set<String>
        fun invoke(context: Context, functionName: String, params: Map<String, Any?>): Any?
    }

    companion object {
        const val MSG_HELLO = 1
        const val MSG_EVENT = 2
        const val MSG_INVOKE = 3
    }

    var boundState = BoundState.UNBOUND
        private set

    /**
     * The keys, 1 and 2, are the versions offered in the hello message.
     */
    private val marshallers = mapOf(1 to MarshallerV1(), 2 to MarshallerV2())

    /**
     * Empty when the context is not a ComponentActivity, so every invoke then replies with an
     * unknown-function error.
     */
    private val functionGroups = listOfNotNull((context as? ComponentActivity)?.let(::ReverseInvokeExternalFunctionGroup))

    private var service: Messenger? = null

    /**
     * Stays 0 until the hello reply arrives, so an invoke before then fails at
     * marshallers.getValue(0) and is answered with an error.
     */
    private var usingProtocolVersion = 0

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        val data = msg.data
        when (msg.what) {
            MSG_HELLO -> {
                // The Bundle needs this class loader to unparcel HelloResult.
                data.classLoader = HelloResult::class.java.classLoader
                @Suppress("DEPRECATION")
                usingProtocolVersion = data.getParcelable<HelloResult>("helloResult")!!.usingProtocolVersion
            }
            MSG_EVENT -> onEventReceived(data.getString("eventName")!!, data.getString("eventTarget")!!, data.getString("eventParamJSON")!!, usingProtocolVersion)
            MSG_INVOKE -> invokeFunction(msg.arg1, data.getString("functionName")!!, data.getString("paramsJSON")!!)
        }
        true
    })

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            changeBoundState(BoundState.BOUND)
            // BOUND is reported before the hello is sent. After onServiceDisconnected, Android may
            // reconnect the binding, and this runs again with a fresh hello. replyTo tells the
            // service where to send its hello reply, events and invoke requests.
            this@ExternalServiceConnection.service = service?.let(::Messenger)?.apply {
                send(Message.obtain(null, MSG_HELLO).also {
                    it.replyTo = messenger
                    it.data = Bundle().apply { putIntArray("protocolVersions", marshallers.keys.toIntArray()) }
                })
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            changeBoundState(BoundState.UNBOUND)
        }
    }

    init {
        val params = JSONObject(paramsJSON)
        val intent = Intent().setClassName(params.getString("packageName"), params.getString("className"))
        // optString gives "" for a missing action, which leaves the intent without one. A missing
        // packageName or className throws JSONException out of the constructor.
        params.optString("action").takeIf { it.isNotEmpty() }?.let { intent.action = it }
        changeBoundState(BoundState.BINDING)
        // A refused bind goes straight back to UNBOUND, so the callback sees BINDING then UNBOUND.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            changeBoundState(BoundState.UNBOUND)
        }
        // addObserver must run on the main thread.
        (context as? ComponentActivity)?.let { activity ->
            activity.runOnUiThread {
                activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        // unbindService throws IllegalArgumentException when the connection is not
                        // bound, as after a refused bind.
                        runCatching { context.unbindService(serviceConnection) }
                        service = null
                    }
                })
            }
        }
    }

    // FunctionGroup.invoke は結果を待つことがあるので、メインスレッドの外で実行する。
    private fun invokeFunction(callId: Int, functionName: String, paramsJSON: String) {
        // With no service there is no one to answer, so the request is dropped.
        val service = service ?: return
        val version = usingProtocolVersion
        thread {
            val reply = Bundle()
            runCatching {
                val marshaller = marshallers.getValue(version)
                // When several groups list the name, the first one in the list handles it.
                val group = functionGroups.firstOrNull { functionName in it.availableFunctions() }
                    ?: throw IllegalArgumentException("unknown function '$functionName'")
                val params = Json.parseToJsonElement(paramsJSON).jsonObject.mapValues { marshaller.unmarshall(it.value) }
                marshaller.formatInvokeResult(marshaller.marshall(group.invoke(context, functionName, params)))
            }.onSuccess { reply.putString("result", it) }.onFailure { reply.putString("error", it.toString()) }
            runCatching { service.send(Message.obtain(null, MSG_INVOKE, callId, 0).also { it.data = reply }) }
        }
    }

    private fun changeBoundState(newState: BoundState) {
        // Set before the callback so that overrides which read boundState see the new value.
        boundState = newState
        onBoundStateChanged(newState)
    }

    open fun onBoundStateChanged(newState: BoundState) {
    }

    open fun onEventReceived(eventName: String, eventTarget: String, eventParamJSON: String, usingProtocolVersion: Int) {
    }
}
