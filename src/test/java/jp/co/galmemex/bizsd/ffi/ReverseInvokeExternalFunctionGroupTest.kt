package jp.co.galmemex.bizsd.ffi

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import dalrira.NativeFunctor
import engine.ShadowNativeFunctor
import externalservice.StandInExternalService
import jp.co.galmemex.bizsd.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The engine's connection, made with MainActivity, binds the external service, settles the protocol version
 * in the hello, hands the service's events to the engine, and answers its invokes through the function groups
 * (startActivityForResult on a worker thread, its result fed by MainActivity).
 */
@RunWith(RobolectricTestRunner::class)
class ReverseInvokeExternalFunctionGroupTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val service = StandInExternalService.bindAs(ComponentName("com.example.svc", "com.example.svc.Service"))

    private fun connect() {
        dalrira.impl.jp.co.opst.bizsd.ffi.ExternalServiceConnection(activity,
            """{"packageName":"com.example.svc","className":"com.example.svc.Service"}""", NativeFunctor(1), NativeFunctor(2))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the first non-null value, polling every 10 ms, or fails after five seconds.
     */
    private fun <T> await(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun theServiceSendsEventsToTheEngineAndStartsAnActivityThroughMainActivity() {
        connect()
        assertEquals(listOf(1, 2), service.offeredVersions)

        service.sendEvent("scanned", "form1", """{"code":"123"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf("scanned", "form1", """{"code":"123"}""", 2)), ShadowNativeFunctor.paramsOf(2).map { (it as Array<*>).toList() })

        // Version 2 params wrap each value with its type. The extra_count entry becomes the intent
        // extra count, which is read back below as the Long 3.
        service.invoke("startActivityForResult", """{"packageName":{"type":"string","value":"com.example.picker"},
            "className":{"type":"string","value":"com.example.picker.Pick"},"action":{"type":"string","value":"PICK"},
            "extra_count":{"type":"integer","value":3}}""")
        val started = await { shadowOf(activity).peekNextStartedActivityForResult()?.intent }
        assertEquals(listOf("com.example.picker.Pick", "PICK", 3L), listOf(started.component!!.className, started.action, started.getLongExtra("count", 0)))
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("picked", "x"))
        // The answer is a typed string whose value is JSON of resultCode (RESULT_OK is -1) plus
        // the extras the result intent carried.
        assertEquals("""{"type":"string","value":"{\"resultCode\":-1,\"picked\":\"x\"}"}""", await { service.answers.poll() }.getString("result"))
    }

    @Test
    fun version1UsesItsMarshallerAndFailuresGoBackAsErrors() {
        service.maxVersion = 1
        connect()
        service.invoke("startActivityForResult", """{"packageName":"com.example.picker","className":"com.example.picker.Pick"}""")
        val started = await { shadowOf(activity).peekNextStartedActivityForResult()?.intent }
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        // Version 1 answers with a bare JSON string. RESULT_CANCELED is 0, and a null result
        // intent adds no extras.
        assertEquals(""""{\"resultCode\":0}"""", await { service.answers.poll() }.getString("result"))

        // Each failure comes back with a null result and the exception text as error. A typed
        // packageName with no className fails a Kotlin require check, whose default message is
        // Failed requirement.
        val failures = listOf("noSuchFunction" to "{}", "startActivityForResult" to """{"packageName":{"type":"string","value":"p"}}""").map { (name, params) ->
            service.invoke(name, params)
            await { service.answers.poll() }.let { it.getString("result") to it.getString("error") }
        }
        assertEquals(listOf(null to "java.lang.IllegalArgumentException: unknown function 'noSuchFunction'",
            null to "java.lang.IllegalArgumentException: Failed requirement."), failures)
    }
}
