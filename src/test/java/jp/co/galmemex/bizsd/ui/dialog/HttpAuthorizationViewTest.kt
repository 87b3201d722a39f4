/*
 * Tests the HTTP authorization prompt and the WWW-Authenticate header parser. The helper calls
 * show() on a worker thread and treats it as blocking until the prompt is answered. It pumps the
 * main looper until a new dialog is showing, answers that dialog, then keeps pumping while it
 * joins the worker, so main-thread work caused by the answer can still run. The tests check that a
 * confirmed prompt stores the credentials under host and realm and pre-fills the user name next
 * time. They also check that the parser splits the scheme from quoted, escaped and plain parameter
 * values.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.app.Dialog
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicReference
import jp.co.galmemex.bizsd.net.BIZHttpConnection
import jp.co.galmemex.bizsd.v1.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HttpAuthorizationViewTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** Calls show() from a worker thread, as the engine does, and answers the dialog on the main thread. */
    private fun showAndAnswer(header: String, answer: (AlertDialog) -> Unit): Boolean {
        // Remembering the dialog shown before lets the second call in a test wait for a new prompt
        // instead of picking up the old one.
        val shownBefore = ShadowDialog.getLatestDialog()
        val result = AtomicReference<Boolean>()
        val worker = Thread { result.set(HttpAuthorizationView.show(activity, "intra.test", 8443, header)) }
        worker.start()
        // One ten-second limit covers both loops; if no dialog appears by then, the cast below
        // fails and the test errors.
        val deadline = System.currentTimeMillis() + 10_000
        var dialog: Dialog? = null
        while (dialog == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            dialog = ShadowDialog.getLatestDialog()?.takeIf { it !== shownBefore && it.isShowing }
        }
        answer(dialog as AlertDialog)
        // Joining in 10 ms slices between idles means the worker is never waited on while
        // main-thread tasks it depends on are still queued.
        while (worker.isAlive && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(10)
        }
        return result.get()
    }

    @Test
    fun okStoresTheCredentialsForHostAndRealmAndRemembersTheUserName() {
        val ok = showAndAnswer("Digest realm=\"office\", nonce=\"n1\", qop=\"auth\"") { dialog ->
            dialog.findViewById<EditText>(R.id.username)!!.setText("alice")
            dialog.findViewById<EditText>(R.id.password)!!.setText("secret")
            // In this prompt the negative button confirms: the test expects true and stored
            // credentials, while the positive button at 202 gives false.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        }
        assertTrue(ok)
        // The key is the host and realm only; the port 8443 passed to show() is not part of it.
        assertEquals(Pair("alice", "secret"), BIZHttpConnection.sAuthList[Pair("intra.test", "office")])

        // The second prompt uses a different scheme but the same realm, and still opens with the
        // user name from the first answer.
        val cancelled = showAndAnswer("Basic realm=\"office\"") { dialog ->
            assertEquals("alice", dialog.findViewById<EditText>(R.id.username)!!.text.toString())
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        assertFalse(cancelled)
    }

    @Test
    fun wwwAuthenticateParsesSchemeAndQuotedOrPlainValues() {
        val (basic, basicFields) = BIZHttpConnection.parseWwwAuthenticateHeaderField("Basic realm=\"Head Office\"")
        assertEquals("Basic", basic)
        assertEquals(mapOf("realm" to "Head Office"), basicFields)

        // After Kotlin unescaping, the header holds Realm="a, \"b\"". The key is lowered to realm,
        // the quoted value keeps its comma and loses the backslashes, qop stays one value despite
        // its comma, and the plain MD5 drops its trailing space.
        val (digest, fields) = BIZHttpConnection.parseWwwAuthenticateHeaderField(
            "Digest Realm=\"a, \\\"b\\\"\", qop=\"auth,auth-int\", algorithm=MD5 , nonce=\"xyz\"")
        assertEquals("Digest", digest)
        assertEquals("a, \"b\"", fields["realm"])
        assertEquals("auth,auth-int", fields["qop"])
        assertEquals("MD5", fields["algorithm"])
        assertEquals("xyz", fields["nonce"])
    }
}
