/*
 * Asks the user for HTTP credentials in a dialog and passes them to BIZHttpConnection. The show
 * method parses the WWW-Authenticate header for its realm and posts the dialog build to the main
 * looper. It then blocks the calling thread on a latch until the dialog is dismissed. The view
 * pre-fills the username from a process-wide cache keyed by host and realm. A confirmed entry
 * updates both that cache and the connection's stored credentials.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import jp.co.galmemex.bizsd.net.BIZHttpConnection
import jp.co.galmemex.bizsd.v1.R
import jp.co.galmemex.bizsd.v1.databinding.HttpAuthDialogBinding

class HttpAuthorizationView(ctx: Context) : FrameLayout(ctx) {

    private val binding: HttpAuthDialogBinding = HttpAuthDialogBinding.inflate(LayoutInflater.from(ctx))

    init {
        addView(binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Call this after construction to fill in the prompt. Focus goes to the password field when a
     * cached username exists, otherwise to the username field.
     */
    fun init(hostname: String?, port: Int, realm: String?) {
        val usernameCandidate = getUsernameCandidate(hostname, realm)
        binding.description.text = context.getString(R.string.http_authorization_description, hostname, port)
        binding.username.setText(usernameCandidate)
        binding.password.setText("")
        if (usernameCandidate.isEmpty()) {
            binding.username.requestFocus()
        } else {
            binding.password.requestFocus()
        }
    }

    companion object {

        /**
         * ユーザー名候補キャッシュ。
         *
         * key=Pair(ホスト名, レルム名)
         * value=ユーザー名
         */
        var s_usernameMap: ConcurrentHashMap<Pair<String?, String?>, String> = ConcurrentHashMap()

        /**
         * 指定したホストに対するユーザー名候補を返す。
         *
         * @param hostname  ホスト名
         * @param realm     レルム名
         * @return  ユーザー名候補
         */
        fun getUsernameCandidate(hostname: String?, realm: String?): String {
            val key = Pair(hostname, realm)
            // A missing entry yields an empty string, which init treats as having no candidate.
            return s_usernameMap[key] ?: ""
        }

        /**
         * ユーザー名候補を設定する。
         *
         * @param hostname  ホストの名前
         * @param realm     レルム名
         * @param username  ユーザー名候補
         */
        fun setUsernameCandidate(hostname: String?, realm: String?, username: String?) {
            val key = Pair(hostname, realm)
            // A later call for the same host and realm overwrites the earlier username.
            s_usernameMap[key] = username!!
        }

        /**
         * HTTP認証ダイアログを表示する。
         *
         * **注意：メインスレッド以外で呼び出しても安全。**
         * ダイアログ表示はメインスレッド上で実行し、完了まで待つ。
         *
         * @param ctx        Context
         * @param hostname   ホスト名
         * @param port       ポート番号
         * @param authHeader WWW-Authenticate ヘッダ
         * @return  true=ユーザによるOKボタン、 false=ユーザによるCancelボタン
         */
        @JvmStatic
        fun show(ctx: Context, hostname: String, port: Int, authHeader: String): Boolean {
            val (scheme, fields) = BIZHttpConnection.parseWwwAuthenticateHeaderField(authHeader)

            // A header without a realm uses the empty string, so all realm-less prompts for a host
            // share one cache entry.
            val realm = fields["realm"] ?: ""
            val latch = CountDownLatch(1)
            // Index 0 holds the username and index 1 the password; both stay null unless the
            // OK-labeled button is pressed.
            val username_password = arrayOfNulls<String>(2)
            // Views are built on the main thread, so show must be called from another thread. On
            // the main thread, the await below would block the looper before this posted block
            // ever runs.
            Handler(ctx.mainLooper).post {
                val authView = HttpAuthorizationView(ctx)
                authView.init(hostname, port, realm)
                val dlg = AlertDialog.Builder(ctx)
                dlg.setTitle(R.string.http_authorization)
                dlg.setView(authView)
                // The dialog is not cancelable, so it can only be dismissed through one of its two
                // buttons.
                dlg.setCancelable(false)
                // The OK label sits in the negative-button slot and Cancel in the positive slot,
                // and only this handler records the input.
                dlg.setNegativeButton(android.R.string.ok) { _, _ ->
                    username_password[0] = authView.binding.username.text.toString()
                    username_password[1] = authView.binding.password.text.toString()
                    val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(authView.binding.username.windowToken, 0)
                    imm.hideSoftInputFromWindow(authView.binding.password.windowToken, 0)
                }
                dlg.setPositiveButton(android.R.string.cancel) { _, _ ->
                    val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(authView.binding.username.windowToken, 0)
                    imm.hideSoftInputFromWindow(authView.binding.password.windowToken, 0)
                }
                // The button's click handler runs before the dismissal, so the array is already
                // filled when the latch releases the waiting caller.
                dlg.setOnDismissListener { latch.countDown() }
                dlg.create().show()
            }
            // Interrupts are ignored and the wait restarts, so show returns only once the dialog
            // has been dismissed.
            while (true) {
                try {
                    latch.await()
                    break
                } catch (ignore: InterruptedException) {
                    // スルー
                }
            }
            // OKボタン押下時のみユーザー名が設定される
            val returnOk = username_password[0] != null
            // An empty username still counts as OK, because only null means the Cancel-labeled
            // button was pressed.
            if (returnOk) {
                setUsernameCandidate(hostname, realm, username_password[0])
                BIZHttpConnection.updateCredentials(hostname, realm, username_password[0], username_password[1])
            }

            return returnOk
        }
    }
}
