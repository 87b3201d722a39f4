/*
 * Declares a backup agent whose backup and restore callbacks only write a debug log line. No
 * key/value data is written or read, and neither callback uses the companion lock object.
 */
package jp.co.galmemex.bizsd.util

import android.app.backup.BackupAgentHelper
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.os.ParcelFileDescriptor
import android.util.Log

/**
 * バックアップクラス
 */
internal class BIZBackupAgent : BackupAgentHelper() {

    override fun onBackup(
            oldState: ParcelFileDescriptor?,
            data: BackupDataOutput?,
            newState: ParcelFileDescriptor?) {
        Log.d("BBAI", "onBackup(Do nothing)")
        // Do nothing
    }

    override fun onRestore(data: BackupDataInput?, appVersionCode: Int, newState: ParcelFileDescriptor?) {
        Log.d("BBAI", "onRestore(Do nothing)")
        // Do nothing
    }

    companion object {
        /**
         * Lock for exclusive access to the backed up data.
         */
        val sDataLock: Any = Any()
    }
}
