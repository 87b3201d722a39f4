/*
 * Sets up ML Kit and a native execution container when the activity starts, then shows a dialog
 * that builds a pinned home-screen shortcut. In the dialog the user can pick a bookmark, which
 * fills in the name and URL. They can also choose an icon image from a file, pick a coredump mode,
 * or scan a QR code into the URL field. On confirm, the code picks an id that no pinned shortcut
 * uses and builds a VIEW intent aimed at MainActivity that carries the URL and the mode, then asks
 * for the shortcut to be pinned. The dialog's listeners share the view binding and an RRef holding
 * the chosen bitmap, and both confirm and cancel finish the activity.
 */
package jp.co.galmemex.bizsd

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.google.mlkit.common.MlKit

import dalrira.util.RRef

import java.io.File
import java.util.ArrayList
import java.util.UUID

import jp.co.galmemex.bizsd.interop.BIZBookmarkItemInterop
import jp.co.galmemex.bizsd.interop.BIZBookmarkManagerInterop
import jp.co.galmemex.bizsd.interop.BIZExecuteEngineContainerInterop
import jp.co.galmemex.bizsd.ui.BIZRootFragment
import jp.co.galmemex.bizsd.ui.dialog.FileSelector
import jp.co.galmemex.bizsd.util.BIZFileUtil
import jp.co.galmemex.bizsd.v1.R
import jp.co.galmemex.bizsd.v1.databinding.ShortcutCreateDialogBinding

/**
 * @file ShortcutActivityForShortcutManagerCompat.kt
 * @brief ショートカット設定用のActivityです
 * 操作自体は ShortcutManagerCompat を使用しています
 * 利用する環境によっては利用できない可能性があります
 *
 */
class ShortcutActivityForShortcutManagerCompat : ShortcutActivity() {
    /**
     * Runs once when the class is initialized, so the native libraries are loaded before onCreate
     * asks for a native container.
     */
    companion object {
        init
        {
            BIZExecuteEngineContainerInterop.loadLibraries()
        }

        /**
         * @brief ダイアログ作成
         * @param context            Activityのコンテキスト
         * @return AlertDialog
         */
        @SuppressLint("RestrictedApi")
        fun createDialogForShortcutManagerCompat(context: Context) : AlertDialog {
            // The binding root becomes the dialog's content view, and every listener below reads
            // and writes the same binder fields.
            val binder = ShortcutCreateDialogBinding.inflate(LayoutInflater.from(context))
            val rootView = binder.root

            // ショートカット画像保持用
            val shortcutImage = RRef<Bitmap>()

            // ブックマーク一覧を読込
            val list = ArrayList<BIZBookmarkItemInterop>(BIZBookmarkManagerInterop(context).load())

            // スピナーにブックマーク一覧を設定
            val adapter = object: ArrayAdapter<BIZBookmarkItemInterop>(
                context,
                android.R.layout.simple_spinner_item,
                list
            ) {
                // Only newly inflated rows are switched to multi-line; a recycled convertView
                // already had this applied, so the check avoids repeating it.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val createView = convertView == null
                    val view = super.getView(position, convertView, parent)
                    if (createView) {
                        (view as TextView).setSingleLine(false)
                    }
                    return view
                }

                // Same multi-line treatment for the open drop-down rows, which are inflated
                // separately from the collapsed view.
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val createView = convertView == null
                    val view = super.getDropDownView(position, convertView, parent)
                    if( createView )
                    {
                        (view as TextView).setSingleLine(false)
                    }
                    return view
                }
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binder.shortcutBookmarkList.adapter = adapter

            binder.shortcutBookmarkList.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                // The position indexes the same list that backs the adapter, so it always matches.
                // An empty title leaves the name field as it is, but the URL field is always
                // overwritten with the bookmark's server.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val item = list[position]
                    if( item.title.isNotEmpty() )
                        binder.shortcutName.setText(item.title)
                    binder.shortcutUrl.setText(item.server)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            // 画像選択処理設定 --------------------------------------------------------------------
            binder.shortcutIcon.setImageResource(R.mipmap.ic_launcher)
            // Tapping the icon preview opens a file selector limited to common image extensions.
            binder.shortcutIcon.setOnClickListener {
                val filesel = FileSelector(it.context)
                filesel.setMessage(R.string.SHORTCUT_ACTIVITY_ICON)
                filesel.setFilter(FileSelector.parseFilter("Icon(png,bmp,jpg,gif,ico)=*.png;*.bmp;*.jpg;*.gif;*.ico"), -1)
                filesel.onFileSelectionListener = object : FileSelector.OnFileSelectionListener {
                    override fun onFileSelection(filepath: File?) {
                        // A null or non-file selection returns early and keeps the previous icon
                        // and stored bitmap.
                        filepath ?: return
                        if (!filepath.isFile) return

                        // パスから直接ロードを試みる
                        // ビットマップイメージがとれた場合はそのイメージを使う
                        val bitmap = BitmapFactory.decodeFile(filepath.absolutePath).let { image ->
                            if (image != null) return@let image

                            // ContextWrapperを実装している場合のみ処理
                            return@let if( context is ContextWrapper ) {
                                // Content経由で取得
                                val cr = context.contentResolver

                                // If no permitted tree URI exists for the path, the chain yields
                                // null and the selection is silently ignored.
                                val treeuri = BIZFileUtil.getPermittedTreeUriFromPath(filepath.absolutePath, context)
                                (treeuri?.let { uri -> return@let cr.openInputStream(uri) } ?: return@let null).use { stream ->
                                    BitmapFactory.decodeStream(stream)
                                }
                            } else {
                                null
                            }
                        } ?: return@onFileSelection

                        // The preview and the stored bitmap are updated together, and only after a
                        // successful decode, so the icon used on confirm always matches what is
                        // shown.
                        binder.shortcutIcon.setImageBitmap(bitmap)
                        shortcutImage.value = bitmap
                    }
                }
                filesel.create()
            }

            // coredumpファイル出力設定 -------------------------------------------------------------
            val modeadapter = ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item)
            // The three modes are added in order, and ArrayAdapter's item id is the position, so
            // the selected id later read as the mode is 0, 1 or 2.
            modeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            modeadapter.add(    context.getString(R.string.coredump_mode_0  ) )
            modeadapter.add(    context.getString(R.string.coredump_mode_1  ) )
            modeadapter.add(    context.getString(R.string.coredump_mode_2  ) )

            binder.coredumpMode.adapter = modeadapter
            // Mode 1 is the default, matching the fallback in getCoreDumpMode.
            binder.coredumpMode.setSelection(1)

            // QRリーダー設定 ----------------------------------------------------------------------------
            binder.btnQr.setOnClickListener view@{
                // The QR button only works when the dialog's context is a ShortcutActivity; with
                // any other context the tap does nothing.
                if( context !is ShortcutActivity )  return@view
                var urltext: EditText = binder.shortcutUrl

                // QRリーダを起動する
                val permissions = arrayOf(Manifest.permission.CAMERA)
                // With camera permission already held, the scanner starts at once and writes its
                // result into the URL field.
                if (context.hasPermissions(permissions)) { // inputUrlFromCodeScannerが呼ばれれば読込できる
                    context.inputUrlFromCodeScanner(context, urltext)
                } else {
                    // カメラ許可要求
                    context.setActiveRequestingPermissionsCallbackForOptional(object : BIZRootFragment.OnRequestPermissionsResultCallback {
                        // The callback is registered before the permission request is launched at
                        // 187, so the result finds it.
                        override fun onRequestPermissionsResult(grantCount: Int) {
                            // Fewer than one granted permission means the camera was refused, so
                            // only a toast is shown.
                            if (grantCount < 1) {
                                Toast.makeText(context, R.string.SHORTCUT_ACTIVITY_URL_QR_PERMISSION_ERROR, Toast.LENGTH_LONG).show()
                            } else {
                                context.inputUrlFromCodeScanner(context, urltext)
                            }
                        }
                    })
                    context.requestingPermissionsForOptional.launch(permissions)
                }
            }

            // -------------------------------------------------------------------------------------------
            // ダイアログオブジェクトの生成
            // -------------------------------------------------------------------------------------------
            val builder = AlertDialog.Builder(context)
            builder.setTitle( R.string.SHORTCUT_ACTIVITY_TITLE)
            builder.setView(rootView)
            builder.setPositiveButton(R.string.create) { dialog, _ ->
                val scs = ShortcutManagerCompat.getShortcuts( context.applicationContext, ShortcutManagerCompat.FLAG_MATCH_PINNED )

                // 未使用のinfoIdを取得
                var infoId: String = UUID.randomUUID().toString()
                // The scan restarts from index 0 whenever the candidate collides, so it exits only
                // once infoId differs from every pinned shortcut's id. For example, if the first
                // UUID equals scs[1].id, a new UUID is drawn and checked against all entries
                // again.
                var v = 0;
                while( v < scs.size ) {
                    if( infoId != scs[v].id ) {
                        v++;
                        continue
                    }
                    infoId = UUID.randomUUID().toString()
                    v = 0;
                }

                // ####################################################################################
                // インテントの生成
                // ####################################################################################
                var uri = binder.shortcutUrl.text.toString()
                if( uri.startsWith("file:") ) {
                    uri = uri.substring(5);
                    while( uri.startsWith("//") ) {
                        uri  = uri.substring(1);
                    }
                }

                // The intent targets MainActivity explicitly, so the CRS type and the browsable
                // category do not decide which component handles it.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    setClass(context.applicationContext, MainActivity::class.java)
                    putExtra("jp.co.galmemex.bizsd.intent.extra.COREDUMP_MODE", getCoreDumpMode(binder))
                    // setDataAndType sets both values together; calling setData alone would clear
                    // the type.
                    setDataAndType(Uri.parse(uri), "application/crs")
                }

                // ショートカット生成
                val name = binder.shortcutName.text.toString().let {
                    // ShortcutInfoCompat rejects an empty label when it builds, so an empty name
                    // is replaced by a single space.
                    if( it.isEmpty()) return@let " " else return@let it
                }

                // ショートカット生成ビルダー
                val shortcutbuilder = ShortcutInfoCompat.Builder(context.applicationContext, infoId)
                    .setShortLabel(name)
                    .setLongLabel(name)
                    .setIntent(intent)

                // ショートカットアイコンの設定をする
                val icon = shortcutImage.value.let snimglet@ {
                    // With no chosen image the value is null, and the elvis falls back to the
                    // launcher mipmap as the icon.
                    if( it == null ) return@snimglet null

                    // ショートカットバッグを透過アイコンに変更する
                    return@snimglet IconCompat.createWithAdaptiveBitmap(it)
                } ?: IconCompat.createWithResource(context.applicationContext, R.mipmap.ic_launcher)
                val shortcutInfo = shortcutbuilder.setIcon(icon).build()

                // ショートカットを作成する
                val scl = ArrayList<ShortcutInfoCompat>()
                scl.add(shortcutInfo)
                // Asks the launcher to pin the shortcut; passing null means no IntentSender
                // reports whether pinning happened.
                ShortcutManagerCompat.requestPinShortcut(context.applicationContext, shortcutInfo, null)

                // アクティビティを終了
                (context as AppCompatActivity).finish()
            }
            // Dismissing the dialog without a button reports RESULT_CANCELED before finishing, so
            // the caller can tell it apart from a created shortcut.
            builder.setOnCancelListener {
                val activity = context as AppCompatActivity
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }

            // ------------------------------------------------------------------------------------------
            // ダイアログの生成
            // ------------------------------------------------------------------------------------------
            val dialog = builder.create()
            // Keeps the soft keyboard hidden when the dialog opens; the window exists once
            // create() has run.
            dialog.window!!.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN )
            return dialog
        }

        /**
         * @brief coredumpモード取得
         * @param binder          バインダーオブジェクト
         * @return モードステータスを返します
         */
        private fun getCoreDumpMode(binder: ShortcutCreateDialogBinding) : Int
        {
            // selectedItemId is Long.MIN_VALUE when nothing is selected, and then mode 1 is
            // returned to match the default selection. Otherwise the id is the position, from 0 to
            // 2.
            val id= binder.coredumpMode.selectedItemId
            if( id == Long.MIN_VALUE ) return 1
            return id.toInt()
        }
    }

    /**
     * @brief onCreate
     * @param savedInstanceState       インスタンスの状態情報
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The base class setup has to run before the native container and the dialog are created.
        super.onCreate(savedInstanceState)

        // MLKitの初期化
        try
        {
            // An ML Kit initialization failure is only logged, so the dialog is still shown.
            MlKit.initialize( this )
        }catch(it: Exception) {
            Log.d("BBAI", "Shortcut:" + it.toString())
        }

        // -----------------------------------------------------------------------------------------------
        // ネイティブ領域
        // -----------------------------------------------------------------------------------------------
        // 処理用のスレッドコンテナ生成する
        val ptr = BIZExecuteEngineContainerInterop.initializeNativeInternal(this, null, null)
        // The native container pointer is stored on the base class before the dialog is shown.
        setNativeExecuteContainerPtr(ptr)

        // -----------------------------------------------------------------------------------------------
        // ダイアログ表示する
        // -----------------------------------------------------------------------------------------------
        val dialog = createDialogForShortcutManagerCompat(this)
        // The dialog is the activity's only UI; its buttons and its cancel handler finish the
        // activity.
        dialog.show()
    }
}
