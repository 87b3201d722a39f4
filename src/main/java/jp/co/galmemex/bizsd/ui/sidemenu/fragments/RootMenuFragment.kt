/*
 * Builds the root side menu. The home item calls logoutForSideMenu on execContainer.shell and then
 * closes the drawer, while the settings, information and log items each switch drawerController to
 * a submenu. The exit item calls exitForSideMenu on the shell. The cache and debug items get fixed
 * keys, so update() can find them later and reapply their enabled state from isDebugMode. The
 * debug item is shown only when isDevelopersBuild is set.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.os.Bundle
import androidx.preference.Preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.v1.R

/**
 * サイドメニューのルート。
 */
class RootMenuFragment : AbstractSideMenuFragment() {
    /**
     * メニュー生成。
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        screen {
            category(getString(R.string.menu_action)) {
                preference(getString(R.string.menu_home)) {
                    onClick {
                        // ログアウトしてドロワーを閉じます。
                        execContainer.shell.logoutForSideMenu()
                        // Logout is requested first, then the drawer closes, both on the same
                        // click.
                        drawerController.closeDrawer()
                    }
                }
            }
            category(getString(R.string.menu_settings)) {
                preference(getString(R.string.menu_cache)) {
                    // isDebugMode is read once at build time. update() reapplies it if the mode
                    // changes after the screen exists.
                    isEnabled = !isDebugMode
                    // This literal must match the one looked up in update(), or the enabled state
                    // there is never refreshed.
                    key = "menu_cache"
                    onClick {
                        drawerController.switchToCacheMenu()
                    }
                }
                preference(getString(R.string.menu_scaling)) {
                    onClick {
                        drawerController.switchToScalingMenu()
                    }
                }
                preference(getString(R.string.menu_printer_settings)) {
                    onClick {
                        drawerController.switchToPrinterMenu()
                    }
                }
                preference(getString(R.string.menu_security_settings)) {
                    onClick {
                        drawerController.switchToSecurityMenu()
                    }
                }
                preference(getString(R.string.menu_debug)) {
                    // Visibility is set only here. update() does not touch isVisible, so it
                    // reflects isDevelopersBuild as of screen creation.
                    isVisible = isDevelopersBuild
                    // In debug mode the item stays visible but disabled, matching the cache item.
                    isEnabled = !isDebugMode
                    key = "menu_debug"
                    onClick {
                        drawerController.switchToDebugMenu()
                    }
                }
            }
            category(getString(R.string.menu_information)) {
                preference(getString(R.string.menu_licenseinfo)) {
                    onClick {
                        drawerController.switchToConnectionLicenseMenu()
                    }
                }
                preference(getString(R.string.menu_versioninfo)) {
                    onClick {
                        drawerController.switchToVersionInfoMenu()
                    }
                }
            }
            category(getString(R.string.menu_other)) {
                preference(getString(R.string.menu_log)) {
                    onClick {
                        drawerController.switchToLogMenu()
                    }
                }
                preference(getString(R.string.menu_exit)) {
                    onClick {
                        // Unlike home, this handler does not close the drawer itself.
                        execContainer.shell.exitForSideMenu()
                    }
                }
            }
        }
    }

    /**
     * menu_cache と menu_debug のボタンを更新します。
     * Debugモードではボタンを無効化します。
     */
    override fun update() {
        // Each lookup is independent and null-safe. If either item is absent, for example before
        // the screen is built, that item is skipped.
        findPreference<Preference?>("menu_cache")?.also {
            it.isEnabled = !isDebugMode
        }
        findPreference<Preference?>("menu_debug")?.also {
            it.isEnabled = !isDebugMode
        }
    }
}
