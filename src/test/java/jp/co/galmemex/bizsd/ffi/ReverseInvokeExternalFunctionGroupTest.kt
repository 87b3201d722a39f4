package jp.co.galmemex.bizsd.ffi

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jp.co.galmemex.bizsd.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 34: startActivityForResult invoked on a worker thread returns, as JSON, the result that MainActivity receives. */
@RunWith(RobolectricTestRunner::class)
class ReverseInvokeExternalFunctionGroupTest {
    @Test
    fun startActivityForResultReturnsTheResultAsJson() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val group = ReverseInvokeExternalFunctionGroup(activity)
        assertEquals(setOf("startActivityForResult"), group.availableFunctions())

        val params = mapOf("packageName" to "com.example.picker", "className" to "com.example.picker.Pick", "action" to "PICK", "extra_count" to 3)
        val result = Executors.newSingleThreadExecutor().submit<Any?> { group.invoke(activity, "startActivityForResult", params) }

        var started: Intent? = null
        val deadline = System.currentTimeMillis() + 5000
        while (started == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            started = shadowOf(activity).peekNextStartedActivityForResult()?.intent
        }
        assertEquals(listOf("com.example.picker.Pick", "PICK", 3), listOf(started!!.component!!.className, started.action, started.getIntExtra("count", 0)))

        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("picked", "x"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""{"resultCode":-1,"picked":"x"}""", result.get(5, TimeUnit.SECONDS))
    }
}
