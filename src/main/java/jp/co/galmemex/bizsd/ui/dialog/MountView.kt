/*
 * Supplies the body of the mount confirmation dialog: server name, purpose, folder, a no-confirm
 * check box and a change-folder button. Callers set the public fields, the check state and the
 * listener first, then call init. init inflates the layout and copies those values into it once,
 * so later field changes are not shown. The check box writes back into isNoConfirm, where its
 * value can be read after the dialog closes.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import jp.co.galmemex.bizsd.v1.databinding.MountDialogBinding

class MountView(ctx: Context) : FrameLayout(ctx) {
    /**
     * フォルダ変更ボタンのリスナー
     */
    interface OnSelectChangeFolderListener {
        /**
         * フォルダを変更します
         */
        fun selectChangeFolderListener()
    }

    var serverName = ""
    var purpose = ""
    var folder = ""
    /**
     * Only init assigns this, so any use of binding before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: MountDialogBinding
    private var onChangeFolderListener: OnSelectChangeFolderListener? = null
    private var parentDialog: AlertDialog? = null

    /**
     * マウント処理における自動マウントの有効無効。
     * trueの場合、次回以降の自動マウントを行う。
     */
    var isNoConfirm = false // 本設定値を見てマウント処理前のダイアログの表示、非表示を行う

    /**
     * 自動マウントの有効無効設定を変更できるか
     * falseの場合は設定を反映しない
     */
    private var isNoConfirmEnabled = false

    fun init() {
        this.binding = MountDialogBinding.inflate(LayoutInflater.from(context))
        // The box starts from the value set through setNoConfirmChecked, so that call must come
        // before init.
        binding.MOUNTDIALOGNOCONFIRM.isChecked = isNoConfirm
        binding.MOUNTDIALOGNOCONFIRM.setOnCheckedChangeListener { buttonView, isChecked ->
            isNoConfirm = isChecked
        }

        binding. MOUNTDIALOGAPPLICATION.setText(serverName)
        binding.MOUNTDIALOGPURPOSE.setText(purpose)
        binding.MOUNTDIALOGFOLDER.setText(folder)
        // When isNoConfirmEnabled is false, the box still shows isNoConfirm but the user cannot
        // change it.
        binding.MOUNTDIALOGNOCONFIRM.isEnabled = isNoConfirmEnabled
        binding.MOUNTDIALOGCHANGEFOLDER.setOnClickListener {
            // Without a listener the button does nothing, and the parent dialog is dismissed only
            // after the listener has run.
            if (onChangeFolderListener != null) {
                onChangeFolderListener!!.selectChangeFolderListener()

                // フォルダ変更時は親ダイアログを閉じる
                if (parentDialog != null) {
                    parentDialog!!.dismiss()
                }
            }
        }
        addView(binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setNoConfirmChecked(isChecked: Boolean) {
        // The one-argument form also enables the box, so the user can change it.
        setNoConfirmChecked(isChecked, true)
    }

    fun setNoConfirmChecked(isChecked: Boolean, enabled: Boolean) {
        isNoConfirm = isChecked
        isNoConfirmEnabled = enabled
    }

    /**
     * フォルダ変更ボタンのリスナーを設定します
     * @param onChangeFolderListener フォルダ変更ボタンのリスナー
     */
    fun setOnSelectChangeFolderListener(onChangeFolderListener: OnSelectChangeFolderListener?) {
        this.onChangeFolderListener = onChangeFolderListener
    }

    /**
     * 親ダイアログの設定
     * @param dlg 親ダイアログ
     */
    fun setParentDialog(dlg: AlertDialog?) {
        parentDialog = dlg
    }
}
