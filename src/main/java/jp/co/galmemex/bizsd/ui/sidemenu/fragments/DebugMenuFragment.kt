/*
 * Builds a debug side-menu screen of preference rows whose settings are read from and written to
 * `execContainer.ctx` and `execContainer.shell`. The vmstat switch writes to the shell as soon as
 * it changes. The two override radios are only read back in `onDestroyView`, which converts their
 * selected index to a level and then calls `shell.saveConfig()`. The tools rows trigger a core
 * dump, or show the activity's private preferences in a dialog.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuRadioPreference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onChange
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.radio
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.switch
import jp.co.galmemex.bizsd.util.ProductFlavor
import jp.co.galmemex.bizsd.v1.R

class DebugMenuFragment : AbstractSideMenuFragment() {
    /**
     * Both radio fields are assigned inside `onCreatePreferences` and read in `onDestroyView`, so
     * the screen must have been built before the view is destroyed.
     */
    private lateinit var securityLevelOverwritePreference: SideMenuRadioPreference
    private lateinit var beforeLoginCompatibleModeOverride: SideMenuRadioPreference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        screen {
            val ctx = execContainer.ctx
            val shell = execContainer.shell

            // [戻る]
            category(getString(R.string.menu_menu)) {
                preference(getString(R.string.menu_back)) {
                    onClick {
                        drawerController.switchToRootMenu()
                    }
                }
            }

            category(getString(R.string.menu_debug_settings)) {
                switch(context.getString(R.string.menu_display_vmstat)) {
                    // The initial switch state comes from the shell, and `onChange` writes each
                    // toggle straight back; nothing here saves it again except the `saveConfig` in
                    // `onDestroyView`.
                    isChecked = shell.getShowVmStatus()
                    onChange {
                        shell.setShowVmStatus(it)
                    }
                }
            }

            category(getString(R.string.menu_security_level)) {
                radio(context.getString(R.string.menu_overwrite)) {
                    securityLevelOverwritePreference = this
                    // Candidate order is the mapping. Index 0 means no override, and index n
                    // stands for security level n-1, so the list must stay in this order.
                    candidates = listOf(
                        getString(R.string.menu_not_overwrite),
                        getString(R.string.menu_security_0),
                        getString(R.string.menu_security_1),
                        getString(R.string.menu_security_2),
                        getString(R.string.menu_security_3),
                        getString(R.string.menu_security_4)
                    )
                    // For example, an overridden level of 2 shows index 3, and a level of -1 or
                    // lower shows index 0.
                    value = maxOf(ctx.getOverriddenSecurityLevel() + 1, 0)
                }
            }

            // `onDestroyView` repeats this same flavor check, because outside HT the lateinit
            // radio below is never assigned.
            if (ProductFlavor.isHT) {
                category(getString(R.string.menu_compatibile)) {
                    radio(context.getString(R.string.menu_overwrite)) {
                        beforeLoginCompatibleModeOverride = this
                        candidates = listOf(
                            getString(R.string.menu_not_overwrite),
                            getString(R.string.menu_compat_off),
                            getString(R.string.menu_compat_on)
                        )
                        // This uses the same offset as the security radio: a stored -1 shows index
                        // 0, 0 shows "off" and 1 shows "on".
                        value = maxOf(ctx.getOverriddenBeforeLoginCompatibleMode() + 1, 0)
                    }
                }
            }

            category(context.getString(R.string.menu_tools)) {
                preference(getString(R.string.menu_coredump_output)) {
                    onClick {
                        // The toast is shown after `coreDump()` returns, so it appears only if
                        // that call does not throw.
                        execContainer.ctx.coreDump()
                        Toast.makeText(
                            context,
                            execContainer.messageManager.format("general", "general_msg17"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                preference(getString(R.string.menu_preferences)) {
                    onClick {
                        // Each entry becomes one line, sorted by key; for example a key "a" with
                        // value true becomes "・a = true".
                        val text = mainActivity.getPreferences(Context.MODE_PRIVATE).all
                            .asSequence()
                            .sortedBy { it.key }
                            .map { "・${it.key} = ${it.value}" }
                            .joinToString("\n")

                        val dialogEditor = AlertDialog.Builder(context)
                        dialogEditor.setTitle(execContainer.messageManager.format("general", "general_msg18"))
                        dialogEditor.setMessage(text)
                        dialogEditor.setPositiveButton(android.R.string.ok) { _, _ -> }
                        dialogEditor.show()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        val ctx = execContainer.ctx
        val shell = execContainer.shell

        // This reverses the display offset, so index 3 stores level 2; a null selection is treated
        // as index 0 and stores -1.
        ctx.setOverriddenSecurityLevel((securityLevelOverwritePreference.value ?: 0) - 1)
        if (ProductFlavor.isHT) {
            ctx.setOverriddenBeforeLoginCompatibleMode((beforeLoginCompatibleModeOverride.value ?: 0) - 1)
        }
        // Config is saved after both setters so that the new overrides are included.
        shell.saveConfig()

        super.onDestroyView()
    }
}
