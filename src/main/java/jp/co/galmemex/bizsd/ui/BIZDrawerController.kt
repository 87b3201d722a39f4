/*
 * Drives the main screen's side-menu drawer. It wires an action-bar toggle and a state listener to
 * the DrawerLayout, tracks whether the drawer is open, and swaps the menu fragment shown in the
 * side-menu container. setup must run before setDrawerButtonEnabled and the other toggle-dependent
 * calls, since it creates actionBarToggle. The drawer stays locked closed while shut and is
 * unlocked only while open or when the home button opens it. Each close resets the content to the
 * root menu and notifies the activity's shell.
 */
package jp.co.galmemex.bizsd.ui

import android.content.Context
import android.graphics.Color
import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.AbstractSideMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.CacheMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.ConnectionLicenseMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.DebugMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.ExternalLibrariesMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.LogMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.LogOperations
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.LoggerInfo
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.PrinterMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.RootMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.ScalingMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.SecurityMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.VersionInfoMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.printers.SatoPrinterMenuFragment
import jp.co.galmemex.bizsd.v1.R

class BIZDrawerController(private val mainActivity: MainActivity) {

    /**
     * Created in setupActionBar; reading it earlier throws, so setup must run first.
     */
    private lateinit var actionBarToggle: ActionBarDrawerToggle

    /**
     * Updated only when the drawer finishes opening or closing, not while it slides.
     */
    private var mIsOpenedDrawer = false

    /**
     * Handed to each log menu as it is built; null until setLoggerOperations is called.
     */
    private var mLogOperations: LogOperations? = null

    private val context: Context
        get() = mainActivity

    private val activity: AppCompatActivity
        get() = mainActivity

    private val supportFragmentManager: FragmentManager
        get() = mainActivity.supportFragmentManager

    /**
     * The binding's root view is the DrawerLayout itself.
     */
    private val drawerLayout: DrawerLayout
        get() = mainActivity.binding.root

    private val sideMenuFragmentContainer: View
        get() = mainActivity.binding.sideMenuFragmentContainer

    /**
     * Order matters: setupActionBar creates the toggle that setDrawerButtonEnabled uses, and
     * setupDrawer adds the first root menu.
     */
    fun setup() {
        setupActionBar()
        setupDrawer()
        setDrawerButtonEnabled(true)
    }

    fun isOpenedDrawer(): Boolean = mIsOpenedDrawer

    fun openDrawer() {
        drawerLayout.openDrawer(sideMenuFragmentContainer)
    }

    /**
     * Only OPEN_CACHE_MENU switches the content first. Any other value, OPEN_DEFAULT_MENU
     * included, opens on the current menu, which is the root after a close.
     */
    fun openDrawer(menu: Int) {
        when (menu) {
            OPEN_CACHE_MENU -> switchToCacheMenu()
            else -> {
                // do nothing.
            }
        }
        drawerLayout.openDrawer(sideMenuFragmentContainer)
    }

    fun closeDrawer() {
        drawerLayout.closeDrawer(sideMenuFragmentContainer)
    }

    /**
     * Starts locked closed so the drawer cannot be swiped open. It adds the root menu rather than
     * replacing one.
     */
    fun setupDrawer() {
        // ドロワーの影画像を指定
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        // ドロワーの背景色を指定
        sideMenuFragmentContainer.setBackgroundColor(Color.DKGRAY)
        // ドロワーのロックを指定（ここでロックモードを使用します）
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START)

        // ルートのサイドメニューを表示します。
        switchToRootMenu(false)

        // ドロワーの状態遷移リスナー
        val listener = object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(
                drawerView: View,
                slideOffset: Float
            ) {
            }

            override fun onDrawerOpened(drawerView: View) {
            }

            override fun onDrawerClosed(drawerView: View) {
            }

            // Settling while the drawer is not yet visible means it is starting to open, so the
            // current menu is refreshed before it is seen.
            override fun onDrawerStateChanged(newState: Int) {
                // 遷移過程に到達した状態
                // newState：遷移後の状態
                if (newState == DrawerLayout.STATE_SETTLING) {
                    // ドロワーが開いてない場合
                    if (!drawerLayout.isDrawerVisible(sideMenuFragmentContainer)) {
                        // commitNow in switchToMenu makes the current fragment findable here. An
                        // empty container or a fragment that is not a side menu simply skips the
                        // update.
                        val mode =
                            supportFragmentManager.findFragmentById(
                                R.id.side_menu_fragment_container
                            ) as? AbstractSideMenuFragment

                        mode?.update()
                    }
                }
            }
        }
        // ドロワーの状態遷移時にコールバックをするリスナーを指定
        drawerLayout.addDrawerListener(listener)
    }

    /**
     * The resulting lock is as follows: disabled and open gives locked open; disabled and closed
     * gives locked closed; enabled and open gives unlocked; enabled and closed stays locked
     * closed, so the home button remains the way to open it. Unlike setDrawerButtonEnabled, this
     * requires a support action bar and throws without one.
     */
    fun setDrawerEnabled(enabled: Boolean) {
        activity.supportActionBar!!.setHomeButtonEnabled(enabled)
        drawerLayout.isEnabled = enabled
        if (!enabled) {
            if (mIsOpenedDrawer) {
                drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_LOCKED_OPEN,
                    GravityCompat.START
                )
            } else {
                drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    GravityCompat.START
                )
            }
        } else {
            if (mIsOpenedDrawer) {
                drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_UNLOCKED,
                    GravityCompat.START
                )
            } else {
                drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    GravityCompat.START
                )
            }
        }
    }

    /**
     * Returns quietly without an action bar; otherwise it needs actionBarToggle from
     * setupActionBar.
     */
    fun setDrawerButtonEnabled(enabled: Boolean) {
        val ab = activity.supportActionBar ?: return
        ab.setDisplayHomeAsUpEnabled(enabled)
        actionBarToggle.setHomeAsUpIndicator(R.drawable.ic_drawer)
        ab.setHomeButtonEnabled(enabled)
    }

    fun getActionBarView(): View {
        // Looks the id up by name in the app's own package at run time and returns the view found
        // under it.
        val actionBarId = context.resources.getIdentifier("action_bar", "id", context.packageName)
        return activity.window.decorView.findViewById(actionBarId)
    }

    private fun setupActionBar() {
        // ActionBarと同期するトグルボタン
        actionBarToggle = object : ActionBarDrawerToggle(
            activity, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            // Unlocks so the open drawer can be swiped shut, then lets the shell react and
            // rebuilds the options menu.
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                mIsOpenedDrawer = true
                drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_UNLOCKED,
                    GravityCompat.START
                )
                mainActivity.execContainer.shell.onSideMenuOpened()
                mainActivity.invalidateOptionsMenu()
            }

            // Relocks, then resets to the root menu, so the next opening starts there unless
            // openDrawer(menu) picks another.
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                mIsOpenedDrawer = false
                drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    GravityCompat.START
                )
                switchToRootMenu()
                mainActivity.execContainer.shell.onSideMenuClosed()
                mainActivity.invalidateOptionsMenu()
            }
        }
        drawerLayout.addDrawerListener(actionBarToggle)
        // ActionBarのアイコンと開閉を同期します。
        actionBarToggle.syncState()
    }

    /**
     * Does nothing while the layout is disabled, yet always returns true so the home press counts
     * as handled. It unlocks before opening because the drawer is otherwise held locked closed.
     */
    internal fun onActionBarHomePushed(): Boolean {
        if (drawerLayout.isEnabled) {
            if (mIsOpenedDrawer) {
                closeDrawer()
            } else {
                drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_UNLOCKED,
                    GravityCompat.START
                )
                openDrawer()
            }
        }
        return true
    }

    @Suppress("SameParameterValue")
    private fun switchToMenu(menuFragment: Fragment, replace: Boolean = true) {
        if (replace) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.side_menu_fragment_container, menuFragment)
                .commitNow()
        } else {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.side_menu_fragment_container, menuFragment)
                .commitNow()
        }
    }

    /**
     * setupDrawer passes false for the first add.
     */
    fun switchToRootMenu(replace: Boolean = true) {
        switchToMenu(RootMenuFragment(), replace)
    }

    fun switchToCacheMenu() {
        switchToMenu(CacheMenuFragment())
    }

    fun switchToScalingMenu() {
        switchToMenu(ScalingMenuFragment())
    }

    fun switchToPrinterMenu() {
        switchToMenu(PrinterMenuFragment())
    }

    fun switchToSatoPrinterMenu() {
        switchToMenu(SatoPrinterMenuFragment())
    }

    fun switchToDebugMenu() {
        switchToMenu(DebugMenuFragment())
    }

    fun switchToConnectionLicenseMenu() {
        switchToMenu(ConnectionLicenseMenuFragment())
    }

    fun switchToVersionInfoMenu() {
        switchToMenu(VersionInfoMenuFragment())
    }

    fun switchToExternalLibrariesMenu() {
        switchToMenu(ExternalLibrariesMenuFragment())
    }

    fun switchToSecurityMenu() {
        switchToMenu(SecurityMenuFragment())
    }

    fun switchToLogMenu() {
        // Falls back to a do-nothing LogOperations that reports no loggers and no logging. The
        // value is read when the menu is built, so a later setLoggerOperations affects only menus
        // opened afterwards.
        switchToMenu(LogMenuFragment(mLogOperations ?: object : LogOperations {
            override fun start(loggerAddress: Long) {
            }

            override fun stop(loggerAddress: Long) {
            }

            override fun isLogging(loggerAddress: Long): Boolean {
                return false
            }

            override fun loggerInfos(): Array<LoggerInfo>? {
                return null
            }

            override fun clear(loggerAddress: Long): Boolean {
                return false
            }
        }))
    }

    fun setLoggerOperations(logOperations: LogOperations) {
        mLogOperations = logOperations
    }

    companion object {

        /**
         * Values for openDrawer(menu); no value other than OPEN_CACHE_MENU changes the content.
         */
        const val OPEN_DEFAULT_MENU = 0
        const val OPEN_CACHE_MENU = 1
    }
}
