/*
 * Builds and drives a bottom-positioned dialog shown while an NFC tag scan is waiting. show()
 * creates the fragment, binds it to the root screen, makes it non-cancelable and displays it.
 * onCreateDialog then builds an AlertDialog holding a vertical layout with a title, a status icon
 * and a status message, and keeps references to those views. While the dialog is up, callers
 * update the message, or switch it to a success or failure state. Those states swap the icon,
 * clear the title, and turn the cancel button into an OK button that also allows dismissal.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import jp.co.galmemex.bizsd.ui.BIZRootFragment
import jp.co.galmemex.bizsd.v1.R

/**
 * NFCタグスキャン中を表すダイアログ.
 */
class NfcDiscoveringDialogFragment : DialogFragment() {

    /** ルート画面. */
    private lateinit var rootFragment: BIZRootFragment

    /**
     * Kept after creation so setToDismissMode can change the cancelable flag and the negative
     * button of the dialog that is on screen.
     */
    private var dialog: AlertDialog? = null

    private var titleMessageView: TextView? = null
    private var statusIconView: ImageView? = null
    private var statusMessageView: TextView? = null
    /**
     * Holds the last message passed to setNfcDiscoveringMessage, so a status view created after
     * that call, including one on a recreated dialog, starts with the same text.
     */
    private var displayedMessage = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog that the system recreated was not made through show(); it takes the root
        // screen from the activity's root container.
        if (!this::rootFragment.isInitialized) {
            rootFragment = parentFragmentManager.findFragmentById(R.id.root_fragment_container) as BIZRootFragment
        }
        //キャンセル時の設定
        val builder = AlertDialog.Builder(requireActivity()).apply {
            // Whether the dialog is still scanning or already shows success or failure, this
            // button always reports cancellation to the root screen with the same fixed arguments;
            // AlertDialog then dismisses the dialog itself.
            setNegativeButton(android.R.string.cancel) { dialog, which ->
                rootFragment.cancelNfcDiscovering(true, "", true)
            }
        }
        dialog = builder.create()

        // レイアウトの生成
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Sizes below are written in dp and multiplied by the screen density, then truncated by
        // toInt(). For example, at density 1.5 the 7.5 dp margin becomes 11 px and the 15 dp
        // margin becomes 22 px.
        dialog!!.setView(layout)

        val displayMetrics = requireActivity().resources.displayMetrics

        // タイトルメッセージオブジェクトの生成
        TextView(activity).apply {
            setText(R.string.NFC_DISCOVERING_DIALOG_SCAN_READY)
            setTextColor(Color.GRAY)
            textSize = 20.0f
            val llp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            llp.gravity = Gravity.CENTER
            llp.setMargins(0, (15 * displayMetrics.density).toInt(), 0, (7.5 * displayMetrics.density).toInt())
            layoutParams = llp
            layout.addView(this)
            titleMessageView = this
        }

        // ステータスアイコンオブジェクトの生成
        ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageResource(R.drawable.nfc_discover_ready)
            // The icon gets a fixed 120 dp height, and FIT_CENTER scales each of the three status
            // drawables into that box.
            val llp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (120 * displayMetrics.density).toInt()
            )
            llp.gravity = Gravity.CENTER
            llp.setMargins(0, (7.5 * displayMetrics.density).toInt(), 0, (7.5 * displayMetrics.density).toInt())
            layoutParams = llp
            layout.addView(this)
            statusIconView = this
        }

        // ステータスメッセージオブジェクトの生成
        TextView(activity).apply {
            text = displayedMessage
            textSize = 15.0f
            gravity = Gravity.CENTER
            setPadding((10 * displayMetrics.density).toInt(), 0, (10 * displayMetrics.density).toInt(), 0)
            val llp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            llp.gravity = Gravity.CENTER
            llp.setMargins(0, (7.5 * displayMetrics.density).toInt(), 0, (15 * displayMetrics.density).toInt())
            layoutParams = llp
            layout.addView(this)
            statusMessageView = this
        }

        // Gravity.BOTTOM anchors the dialog window to the bottom edge of the screen instead of the
        // centre.
        dialog?.window?.attributes?.gravity = Gravity.BOTTOM

        return dialog!!
    }

    /**
     * NFCタグをスキャンするよう促すメッセージを設定します.
     * @param[msg]  表示するメッセージ
     */
    fun setNfcDiscoveringMessage(msg: String) {
        displayedMessage = msg
        // The safe call makes this a no-op on the view before onCreateDialog has run; the text is
        // still stored above, so it appears once the view exists.
        statusMessageView?.text = msg
    }

    /**
     * NFCタグのスキャンに成功した場合の表示に設定します.
     * @param[msg]  表示するメッセージ
     */
    fun doSuccessAction(msg: String) {
        statusIconView?.setImageResource(R.drawable.nfc_discover_success)
        titleMessageView?.text = ""
        setNfcDiscoveringMessage(msg)
        setToDismissMode()
    }

    /**
     * NFCタグのスキャンに失敗した場合の表示に設定します.
     * @param[msg]  表示するメッセージ
     */
    fun doFailedAction(msg: String) {
        statusIconView?.setImageResource(R.drawable.nfc_discover_failed)
        titleMessageView?.text = ""
        setNfcDiscoveringMessage(msg)
        setToDismissMode()
    }

    /**
     * ダイアログを閉じるための表示設定にします.
     */
    private fun setToDismissMode() {
        dialog?.setCancelable(true)
        // AlertDialog creates its buttons only when it is shown, so getButton can return null
        // before that; the safe call then skips the relabel.
        dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setText(android.R.string.ok)
    }

    companion object {

        /**
         * The fragment is added to the root screen's parent fragment manager. That is the same
         * manager in which onCreateDialog looks up the root container after recreation.
         * isCancelable = false blocks back-press and outside-touch dismissal until a result state
         * is set.
         */
        fun show(rootFragment: BIZRootFragment, tag: String?): NfcDiscoveringDialogFragment {
            return NfcDiscoveringDialogFragment().apply {
                this.rootFragment = rootFragment
                isCancelable = false
                enterTransition = TransitionSet().apply {
                    addTransition(Slide())
                }
            }.also { dialog ->
                dialog.show(rootFragment.parentFragmentManager, tag)
            }
        }
    }
}
