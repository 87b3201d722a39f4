/*
 * Owns the native execute-engine container and the Kotlin interop objects that front its
 * subsystems. Call loadLibraries first, then initializeNative with the root fragment, and call
 * finalizeNative when done. The native handle is held in nativeExecuteContainerPtr, and isValid is
 * true only while it is non-zero. Intents that arrive before the native side exists are queued by
 * processIntent and delivered through shell.onIntentReceived once it does.
 */
package jp.co.galmemex.bizsd.interop

import android.content.Intent
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import dalrira.IInvocable
import dalrira.JAccr

import java.util.LinkedList

import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.ui.BIZRootFragment

class BIZExecuteEngineContainerInterop(
    val mainActivity: MainActivity
) {
    /**
     * Native handle, where 0 means no container exists; only initializeNative sets it and only
     * finalizeNative clears it.
     */
    var nativeExecuteContainerPtr: Long = 0L
        private set
    /**
     * FIFO queue of intents with their onBootup flag, held until isValid becomes true.
     */
    private val storedIntent: MutableList<Pair<Intent, Boolean>> = LinkedList()
    
    // sub context
    val ctx: CRSContextInterop = CRSContextInterop(this)
    val shell: BIZAppShellInterop = BIZAppShellInterop(this)
    val cacheManager: CRSCacheManagerInterop = CRSCacheManagerInterop(this)
    val licenseManager: CRSLicenseManagerInterop = CRSLicenseManagerInterop(this)
    val messageManager: CRSMessageManagerInterop = CRSMessageManagerInterop(this)
    val smapri: SmapriInterop = SmapriInterop(this)

    val isValid: Boolean
        get() {
            return nativeExecuteContainerPtr != 0L
        }

    /**
     * Returns false without side effects if a container already exists or the activity is
     * finishing; otherwise stores the new handle and returns true.
     */
    fun initializeNative( rootFragment: BIZRootFragment ) :  Boolean
    {
        if ( this.nativeExecuteContainerPtr != 0L ) {
            // 二重生成
            return false
        }

        if ( mainActivity.isFinishing ) {
            // 既に終了処理中
            return false
        }

        Log.d("BBAI", "activity : initializeNative initialize native")
        this.nativeExecuteContainerPtr = BIZExecuteEngineContainerInterop.initializeNativeInternal(
            mainActivity,
            rootFragment
        ) {
            // The callback switches the drawer to its root menu and returns null, as IInvocable
            // requires.
            mainActivity.drawerController.switchToRootMenu()
            null
        }
        Log.d("BBAI", "activity : initializeNative initialize native　OK")

        // Delivers any intents queued before the handle existed.
        processIntent(null, false)

        return true
    }

    /**
     * Repeating the call is harmless: it does nothing once the handle is 0, and afterwards
     * processIntent goes back to queueing.
     */
    fun finalizeNative() {
        if ( this.nativeExecuteContainerPtr != 0L ) {
            Log.i("BBAI", "activity : finalizeNative finalize")
            BIZExecuteEngineContainerInterop.finalizeNativeInternal()
            this.nativeExecuteContainerPtr = 0L
            Log.d("BBAI", "activity : finalizeNative finalize OK")
        }
    }

    /**
     * A non-null intent is always queued first, then the whole queue is drained in arrival order
     * only while valid; passing null only drains.
     */
    fun processIntent( newIntent: Intent?, onBootup: Boolean ) {
        if ( newIntent != null ) {
            this.storedIntent.add( Pair(newIntent, onBootup) )
        }

        if ( !isValid ) {
            return
        }

        while ( true ) {
            // 未処理のintentがある場合は先に処理する
            val intent = this.storedIntent.removeFirstOrNull() ?: break
            shell.onIntentReceived(intent.first, intent.second)
        }
    }

    companion object {

        /**
         * Must run before any external method in these interop classes is called, since external
         * functions are resolved from loaded libraries.
         */
        @JvmStatic
        fun loadLibraries() {
            System.loadLibrary("c++_shared")
            System.loadLibrary("iconv")
            System.loadLibrary("ftplibpp")
            System.loadLibrary("tiff")
            System.loadLibrary("crs")
            JAccr.prepare()
        }

        @JvmStatic
        external fun initializeNativeInternal(appActivity: AppCompatActivity, rootFragment: Fragment?, onDispatcherEnabledCB: IInvocable? ): Long
        @JvmStatic
        external fun finalizeNativeInternal()
        @JvmStatic
        external fun getHardwareConcurrency(): Int
        @JvmStatic
        external fun getCrsEngineVersionName(): String
        @JvmStatic
        external fun getCrsApiVersion(): Int
        @JvmStatic
        external fun getPackageVersionCode(): Int
        @JvmStatic
        external fun getPackageVersionName(): String
    }
}
