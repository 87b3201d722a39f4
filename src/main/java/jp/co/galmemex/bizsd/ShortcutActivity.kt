package jp.co.galmemex.bizsd

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.EditText

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerParams
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerResult
import jp.co.galmemex.bizsd.codescanner.OnCodeScannedListener
import jp.co.galmemex.bizsd.codescanner.OnDismissListener
import jp.co.galmemex.bizsd.codescanner.ui.BIZCodeScannerDialogFragment
import jp.co.galmemex.bizsd.interop.BIZExecuteEngineContainerInterop
import jp.co.galmemex.bizsd.ui.BIZRootFragment
import jp.co.galmemex.bizsd.ui.dialog.FileSelector
import jp.co.galmemex.bizsd.util.BIZFileUtil

/**
 * Base of the shortcut activities: holds the engine container made for them, and gives the
 * shortcut dialog the permission requests, the directory permission for FileSelector and the URL
 * input from the code scanner that BIZRootFragment gives MainActivity's forms.
 */
open class ShortcutActivity : AppCompatActivity() {

    private var nativeExecuteContainerPtr = 0L

    private var activeRequestingPermissionsCallbackForOptional: BIZRootFragment.OnRequestPermissionsResultCallback? = null

    private var activeDirectoryPermissionFileSelector: FileSelector? = null

    fun setNativeExecuteContainerPtr(ptr: Long) {
        nativeExecuteContainerPtr = ptr
    }

    fun hasPermissions(permissions: Array<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The callback is called once, by the next result of [requestingPermissionsForOptional].
     */
    fun setActiveRequestingPermissionsCallbackForOptional(callback: BIZRootFragment.OnRequestPermissionsResultCallback?) {
        activeRequestingPermissionsCallbackForOptional = callback
    }

    val requestingPermissionsForOptional: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            activeRequestingPermissionsCallbackForOptional?.let { callback ->
                activeRequestingPermissionsCallbackForOptional = null
                callback.onRequestPermissionsResult(result.count { it.value })
            }
        }

    private val requestingDirectoryPermission: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri != null) {
                contentResolver.takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            activeDirectoryPermissionFileSelector?.let {
                activeDirectoryPermissionFileSelector = null
                it.onRequestPermission()
            }
        }

    /**
     * Asks the user for access to the directory at [path]; the file selector shows its current
     * directory once the request is answered.
     */
    fun requestDirectoryPermissionForFileSelector(path: String, fileSelector: FileSelector) {
        activeDirectoryPermissionFileSelector = fileSelector
        requestingDirectoryPermission.launch(BIZFileUtil.getDocumentIdFromPath(path)?.let {
            DocumentsContract.buildDocumentUri(BIZFileUtil.EXTERNAL_STORAGE_AUTHORITY, it)
        })
    }

    /**
     * Scans a QR code with the code scanner and puts its text into [urlText].
     */
    fun inputUrlFromCodeScanner(context: Context, urlText: EditText) {
        val params = BIZCodeScannerParams().apply { format = BIZCodeScannerParams.FORMAT_QR_CODE }
        BIZCodeScannerDialogFragment.showScanner(this, object : OnCodeScannedListener {
            override fun onCodeScanned(result: BIZCodeScannerResult): OnCodeScannedListener.Action {
                runOnUiThread { urlText.setText(result.value) }
                return OnCodeScannedListener.Action.Finish
            }
        }, object : OnDismissListener {
            override fun onDismiss(errorInfo: Array<Any?>?) {
            }
        }, params)
    }

    override fun onDestroy() {
        if (nativeExecuteContainerPtr != 0L) {
            BIZExecuteEngineContainerInterop.finalizeNativeInternal()
            nativeExecuteContainerPtr = 0L
        }
        super.onDestroy()
    }
}
