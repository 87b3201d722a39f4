/*
 * Builds the printer menu as pure navigation: a back item returns the drawer to the root menu, and
 * a printer-settings category holds one item that opens the Sato printer submenu. No state is kept
 * here. Every action is delegated to drawerController.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.os.Bundle
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.v1.R

/**
 * プリンタメニュー。
 */
class PrinterMenuFragment : AbstractSideMenuFragment() {
    /**
     * メニューを生成します。
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        screen {
            category(getString(R.string.menu_menu)) {
                preference(getString(R.string.menu_back)) {
                    onClick {
                        // ルートメニューへ戻る。
                        drawerController.switchToRootMenu()
                    }
                }
            }
            category(getString(R.string.menu_printer_settings)) {
                // サトープリンタ設定は下位メニュー。
                preference(getString(R.string.menu_printer_sato)) {
                    onClick {
                        // This fragment holds no printer settings itself. The submenu it opens is
                        // responsible for them.
                        drawerController.switchToSatoPrinterMenu()
                    }
                }
            }
        }
    }
}
