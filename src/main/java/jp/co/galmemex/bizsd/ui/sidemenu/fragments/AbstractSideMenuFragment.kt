/*
 * Lets the side-menu preference screens reach the hosting activity's drawer controller, execution
 * container and fragment manager. Each property goes through the activity again on every read, so
 * they only work while the fragment is attached.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceFragmentCompat

import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.interop.BIZExecuteEngineContainerInterop
import jp.co.galmemex.bizsd.ui.BIZDrawerController

abstract class AbstractSideMenuFragment : PreferenceFragmentCompat() {

    /**
     * Throws if the fragment is detached or if its host is not a MainActivity.
     */
    val mainActivity: MainActivity
        get() = requireActivity() as MainActivity

    protected val drawerController: BIZDrawerController
        get() = mainActivity.drawerController

    protected val execContainer: BIZExecuteEngineContainerInterop
        get() = mainActivity.execContainer

    protected val supportFragmentManager: FragmentManager
        get() = mainActivity.supportFragmentManager

    protected val isDebugMode: Boolean
        get() = execContainer.ctx.isDebugMode()

    protected val isDevelopersBuild: Boolean
        get() {
            return true
        }

    /**
     * Does nothing by default; subclasses override it to refresh their contents.
     */
    open fun update() {
    }
}
