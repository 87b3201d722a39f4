// Stand-in for an external service (another program that the app binds): a Service that speaks
// ExternalServiceConnection's Messenger protocol. It answers the hello with a HelloResult for the highest
// version that both sides have, sends the events and invokes the functions that a test gives it, and keeps
// the versions it was offered and each invoke's answer.
package externalservice

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.util.concurrent.ConcurrentLinkedQueue
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult
import jp.co.galmemex.bizsd.ffi.ExternalServiceConnection.Companion.MSG_EVENT
import jp.co.galmemex.bizsd.ffi.ExternalServiceConnection.Companion.MSG_HELLO
import jp.co.galmemex.bizsd.ffi.ExternalServiceConnection.Companion.MSG_INVOKE
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StandInExternalService : Service() {
    var minVersion = 1
    var maxVersion = 2
    var offeredVersions: List<Int>? = null
    /** The answers to the invokes ("result" or "error"), in the order they came. */
    val answers = ConcurrentLinkedQueue<Bundle>()
    private var app: Messenger? = null
    private var nextCallId = 1

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            MSG_HELLO -> {
                app = msg.replyTo
                val offered = msg.data.getIntArray("protocolVersions")!!.toList().also { offeredVersions = it }
                val using = offered.filter { it in minVersion..maxVersion }.maxOrNull() ?: 0
                send(MSG_HELLO, Bundle().apply { putParcelable("helloResult", HelloResult("stand-in", minVersion, maxVersion, using)) })
            }
            MSG_INVOKE -> answers.add(msg.data)
        }
        true
    })

    override fun onBind(intent: Intent): IBinder = messenger.binder

    fun sendEvent(name: String, target: String, paramJSON: String) = send(MSG_EVENT, Bundle().apply {
        putString("eventName", name)
        putString("eventTarget", target)
        putString("eventParamJSON", paramJSON)
    })

    fun invoke(functionName: String, paramsJSON: String) = send(MSG_INVOKE, Bundle().apply {
        putString("functionName", functionName)
        putString("paramsJSON", paramsJSON)
    }, nextCallId++)

    private fun send(what: Int, data: Bundle, callId: Int = 0) = app!!.send(Message.obtain(null, what, callId, 0).also { it.data = data })

    companion object {
        /** Creates the service and lets Robolectric give its binder to whoever binds [component]. */
        fun bindAs(component: ComponentName): StandInExternalService = Robolectric.setupService(StandInExternalService::class.java).also {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, it.onBind(Intent()))
        }
    }
}
