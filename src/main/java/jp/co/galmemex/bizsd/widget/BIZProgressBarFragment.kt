/*
 * Shows a blocking dialog with a spinner and a message, then switches to a success or failure icon
 * and closes itself after a shared number of seconds. Callers create it through the companion
 * show(), which stores the root fragment, the title and the dismiss callback on the new instance
 * before showing it. The views are built in onCreateDialog, so calls made before that only update
 * the stored fields. stopProgressBar changes from true to false once any stop or hide call has
 * run. If that happens before the dialog exists, onStart shows the icon and schedules the
 * dismissal instead. Every dismissal ends in onDismiss, which calls the listener.
 */
package jp.co.galmemex.bizsd.widget

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.util.concurrent.atomic.AtomicInteger
import jp.co.galmemex.bizsd.ui.BIZRootFragment
import jp.co.galmemex.bizsd.v1.R

/**
 * プログレスバー表示ダイアログ
 */
class BIZProgressBarFragment : DialogFragment()
{
    /**
     * OnDismissListener
     */
    interface OnDismissListener
    {
        /**
         * 完了通知
         */
        fun onDismiss()
    }

    /** ダイアログオブジェクト */
    private var dialog: AlertDialog? = null

    /** ROOTフラグメント */
    private var rootFragment: BIZRootFragment? = null

    /** プログレスバー */
    private var progressBar: ProgressBar? = null

    /** ステータス画像 */
    private var stateIconView: ImageView? = null

    /** ステータスメッセージ */
    private var titleMessageView: TextView? = null

    /** プログレスバー停止フラグ */
    private var stopProgressBar: Boolean = true

    /** OnDismissListener */
    private var onDismissListener: (() -> Unit)? = null

    /** 文言 */
    private var titleMessage: String = ""

    /**
     * The dismissal delay lives in the companion, so it is shared by every instance. The
     * AtomicInteger lets any thread read or change it; it starts at 5 seconds.
     */
    companion object
    {
        /** [静的]ダイアログ非表示までの時間間隔 */
        private val sDismissTimeSec = AtomicInteger(5)

        /**
         * show
         *
         * @param rootFragment BIZRootFragment
         * @param tag String?
         * @param title String
         * @param dismissListener () -> Unit
         */
        fun show(
                rootFragment: BIZRootFragment,
                tag: String?,
                title: String,
                dismissListener: () -> Unit): BIZProgressBarFragment
        {
            // The fields are set on the instance before show() attaches it. isCancelable = false
            // stops the back key and outside touches from closing the dialog, so only the methods
            // below close it.
            val dialog = BIZProgressBarFragment().also {
                it.rootFragment = rootFragment
                it.titleMessage = title
                it.onDismissListener = dismissListener
                it.isCancelable = false
            }
            dialog.show(rootFragment.parentFragmentManager, tag)
            return dialog
        }

        /**
         * ダイアログ表示時間の取得
         *
         * @return Int ダイアログ表示時間(秒)
         */
        fun getDismissTimeInterval(): Int
        {
            return sDismissTimeSec.get()
        }

        /**
         * ダイアログ表示時間の設定
         *
         * @param timeSec Int ダイアログ表示時間(秒)
         */
        fun setDismissTimeInterval(timeSec: Int)
        {
            // The value is not checked; it is later multiplied by 1000 as an Int to get
            // milliseconds, e.g. 3 gives 3000 ms.
            sDismissTimeSec.set(timeSec)
        }
    }

    /**
     * ダイアログのメッセージを指定する
     * @param (message) メッセージ
     */
    fun setTitleMessage(message: String)
    {
        // The message is also stored so that onCreateDialog can apply it if the TextView does not
        // exist yet.
        titleMessage = message
        titleMessageView?.text = message
    }

    /**
     * すぐにダイアログを消す
     */
    fun hideProgress()
    {
        titleMessage = ""
        titleMessageView?.text = ""
        // Setting the flag to false marks the dialog as finished, so onStart will not leave the
        // spinner running if the dialog is shown later.
        stopProgressBar = false
        progressBar?.visibility = View.GONE
        stateIconView?.visibility = View.VISIBLE
        // dialog stays null until onCreateDialog runs. In that case no dismiss happens here, and
        // onStart later schedules a timed dismissal instead.
        if (dialog != null)
        {
            dismiss()
        }
    }

    /**
     * 正常の完了ステータスを表示し、指定秒後にダイアログを消す
     * @param (message) メッセージ
     */
    fun stopProgress(message: String)
    {
        titleMessage = message
        titleMessageView?.text = message
        stopProgressBar = false
        progressBar?.visibility = View.GONE
        stateIconView?.visibility = View.VISIBLE
        if (dialog != null)
        {
            // The callback is posted on the main looper. It uses dismissAllowingStateLoss because
            // the host's state may already have been saved by the time it runs.
            Handler(Looper.getMainLooper()).postDelayed(
                    Runnable {
                        // 一定秒後にダイアログを閉じる
                        this@BIZProgressBarFragment.dismissAllowingStateLoss()
                    },
                    (sDismissTimeSec.get() * 1000).toLong()
            )
        }
    }

    /**
     * 異常の完了ステータスを表示し、指定秒後にダイアログを消す
     * @param (message) メッセージ
     */
    fun stopProgressNg(message: String)
    {
        titleMessage = message
        titleMessageView?.text = message
        stopProgressBar = false
        progressBar?.visibility = View.GONE
        stateIconView?.visibility = View.VISIBLE
        // This is the only place the failure image is set. Otherwise the icon keeps the success
        // image given to it in onCreateDialog.
        stateIconView?.setImageResource(R.drawable.progress_failed)
        if (dialog != null)
        {
            Handler(Looper.getMainLooper()).postDelayed(
                    Runnable {
                        // 一定秒後にダイアログを閉じる
                        this@BIZProgressBarFragment.dismissAllowingStateLoss()
                    },
                    (sDismissTimeSec.get() * 1000).toLong()
            )
        }
    }

    /**
     * ダイアログを作成する
     * @param (savedInstanceState) Bundle
     * @return Dialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // ディスプレイ情報を取得
        val metrics = requireActivity().resources.displayMetrics
        // レイアウトを作成
        val linearLayout = LinearLayout(activity).apply {
            // A horizontal row holds, in order, the spinner, the status icon (which takes the
            // spinner's place when the work ends) and the message.
            orientation = LinearLayout.HORIZONTAL
        }
        // ダイアログ設定
        val alertDialog = AlertDialog.Builder(requireActivity()).create().apply {
            setView(linearLayout)
            // Keeping the created dialog here is what the dialog != null checks in the stop and
            // hide methods rely on.
            dialog = this
        }
        // ProgressBarを作成
        ProgressBar(activity, null, android.R.attr.progressBarStyle).apply {
            // Sizes are in dp times the display density. For example, at density 2.0 the spinner
            // is 160 px square, and the 7.5 dp margins become 15 px.
            layoutParams = LinearLayout.LayoutParams((80 * metrics.density).toInt(), (80 * metrics.density).toInt()).apply {
                gravity = Gravity.CENTER
                setMargins(0, (7.5 * metrics.density).toInt(), 0, (7.5 * metrics.density).toInt())
            }
        }.also {
            linearLayout.addView(it)
            progressBar = it
        }
        // 完了ステータスを表示する為のImageViewを作成
        ImageView(activity).apply {
            layoutParams = LinearLayout.LayoutParams((80 * metrics.density).toInt(), (80 * metrics.density).toInt()).apply {
                gravity = Gravity.CENTER
                setMargins(0, (7.5 * metrics.density).toInt(), 0, (7.5 * metrics.density).toInt())
            }
            // 非表示にしておく
            visibility = View.GONE
            // 完了ステータスを設定
            setImageResource(R.drawable.progress_success)
            // 表示スタイルを設定
            scaleType = ImageView.ScaleType.FIT_CENTER
            // パディングを設定
            setPadding(
                    (6 * metrics.density).toInt(),
                    (6 * metrics.density).toInt(),
                    (6 * metrics.density).toInt(),
                    (6 * metrics.density).toInt()
            )
        }.also {
            linearLayout.addView(it)
            stateIconView = it
        }
        // メッセージを表示する為のTextViewを作成
        TextView(activity).apply {
            text = titleMessage
            // A width of 0 with weight 1 makes the message take whatever width the two 80 dp views
            // leave free.
            layoutParams = LinearLayout.LayoutParams(0, (80 * metrics.density).toInt()).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
                weight = 1.0f
                setMargins(
                        (10 * metrics.density).toInt(),
                        (7.5 * metrics.density).toInt(),
                        (7.5 * metrics.density).toInt(),
                        (7.5 * metrics.density).toInt()
                )
            }
        }.also {
            it.gravity = Gravity.CENTER_VERTICAL
            linearLayout.addView(it)
            titleMessageView = it
        }
        return alertDialog
    }

    /**
     * フラグメントが始まる
     */
    override fun onStart()
    {
        super.onStart()
        // This branch covers stop or hide calls made before the dialog was shown. The icon
        // replaces the spinner, and the dialog closes after the shared interval.
        if (stopProgressBar == false)
        {
            // 表示前に完了済みの場合は完了ステータスを表示する
            progressBar?.visibility = View.GONE
            stateIconView?.visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).postDelayed(
                    Runnable {
                        // 一定秒後にダイアログを閉じる
                        this@BIZProgressBarFragment.dismissAllowingStateLoss()
                    },
                    (sDismissTimeSec.get() * 1000).toLong()
            )
        }
    }

    /**
     * ダイアログが閉じられる
     * @param (dialog) Dialog
     */
    override fun onDismiss(dialog: DialogInterface)
    {
        super.onDismiss(dialog)
        // The listener runs on every dismissal, whether it comes from hideProgress or from one of
        // the timed closes.
        onDismissListener?.invoke()
    }
}
