/*
 * Kotlin face of the native application shell, owned by BIZExecuteEngineContainerInterop, which
 * passes itself in as execContainer. Every method except the ActivityState overload is `external`,
 * so each body runs in native code, and that code has to be loaded before any call. Callers
 * forward Android events (intents, activity results, back and key presses, side-menu changes,
 * lifecycle) and read or write scale, status and config settings; most calls return a Boolean from
 * the native side.
 */
package jp.co.galmemex.bizsd.interop

import android.content.Intent
import android.view.KeyEvent

import jp.co.galmemex.bizsd.ui.dialog.FileSelector

class BIZAppShellInterop(val execContainer: BIZExecuteEngineContainerInterop) {
    external fun fitToForm()
    external fun getOverriddenGlobalScaleRatioFont(): Double
    external fun getOverriddenGlobalScaleRatioHorizontal(): Double
    external fun getOverriddenGlobalScaleRatioVertical(): Double
    external fun isEnableGlobalScaleFromSettings(): Boolean
    external fun logoutForSideMenu(): Boolean
    external fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    external fun onBackPressed(): Boolean
    external fun onDispatchKeyEvent(keyEvent: KeyEvent?, dialogObjectPointer: Long): Boolean

    external fun onIntentReceived(intent: Intent?, onBootup: Boolean)
    external fun onSideMenuOpened()
    external fun onSideMenuClosed()
    external fun getShowVmStatus(): Boolean
    external fun requestDirectoryPermission(path: String?, fileSelector: FileSelector?):Boolean


    external fun saveConfig(): Boolean
    external fun setOverriddenGlobalScaleRatioFont( newValue: Double ) : Boolean
    external fun setOverriddenGlobalScaleRatioVertical( newValue: Double ) : Boolean
    external fun setOverriddenGlobalScaleRatioHorizontal( newValue: Double ) : Boolean
    external fun setEnableGlobalScaleFromSettings(newValue: Boolean): Boolean
    external fun exitForSideMenu(): Boolean
    external fun setShowVmStatus(newValue: Boolean)
    private external fun onActivityStateChanged(newState: Int)

    /**
     * Maps the enum to its Int code and calls the private native overload, so OnResume arrives
     * natively as 34.
     */
    fun onActivityStateChanged(newState: ActivityState) {
        this.onActivityStateChanged(newState.state)
    }

    /**
     * The codes are what native code receives: ConfigChanged is -1, Front 8 and Back 16 are single
     * bits, and OnStart through OnRestart run consecutively from 33 to 37.
     */
    enum class ActivityState(val state: Int) {
        ConfigChanged(-1),
        Front( 8 ),
        Back( 16 ),
        OnStart( 33 ),
        OnResume( 34 ),
        OnPause( 35 ),
        OnStop( 36 ),
        OnRestart( 37 ),
    }

    companion object
}
