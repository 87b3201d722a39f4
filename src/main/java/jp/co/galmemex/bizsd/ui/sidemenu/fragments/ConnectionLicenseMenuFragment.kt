/*
 * Builds the connection license menu: a back row, an import action, and then one category for each
 * license the license manager returns. Each category lists that license's fields and one row per
 * URL; tapping a URL row opens a dialog with the full URL. It adds an Atami expiry row only for
 * licenses that use it, and a row that asks before removing the license. Both import and removal
 * end by calling the drawer controller's switchToConnectionLicenseMenu, whether or not the import
 * succeeded.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.io.File

import jp.co.galmemex.bizsd.ui.dialog.FileSelector
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.util.BIZFileUtil
import jp.co.galmemex.bizsd.v1.R

class ConnectionLicenseMenuFragment : AbstractSideMenuFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) = screen {
        category(getString(R.string.menu_menu)) {
            preference(getString(R.string.menu_back)) {
                onClick {
                    drawerController.switchToRootMenu()
                }
            }
        }
        category(getString(R.string.menu_action)) {
            preference(getString(R.string.menu_import_license)) {
                onClick {
                    importConnectionLicense()
                }
            }
        }
        // Inside the nested builder blocks, `it` still means the current license, because those
        // blocks take their preference as the receiver, not as `it`.
        execContainer.licenseManager.getLicenseList().forEach {
            category(it.serialNo) {
                preference("Serial No") {
                    summary = it.serialNo
                }
                preference("Company") {
                    summary = it.company
                }
                preference("Person") {
                    summary = it.person
                }
                preference("Date") {
                    summary = it.date
                }
                preference("Expire") {
                    summary = it.expire
                }
                preference("Security Level") {
                    summary = it.securityLevel.toString()
                }
                // The index i is zero-based, so the rows are labeled URL 1, URL 2, and so on. A
                // license with no URLs gets no URL rows.
                for (i in it.url.indices) {
                    preference("URL ${i + 1}") {
                        summary = it.url[i]
                        onClick {
                            // this@onClick is the clicked preference, whose summary was set to the
                            // URL just above. The dialog shows the whole string, which a summary
                            // line may cut off.
                            AlertDialog.Builder(this@onClick.context).apply {
                                setCancelable(false)
                                setTitle("URL ${i + 1}")
                                setMessage(this@onClick.summary)
                                setIcon(android.R.drawable.ic_dialog_alert)
                                setPositiveButton("OK") { _, _ ->
                                }
                                show()
                            }
                        }
                    }
                }
                // The Atami expiry row is added only when usesAtami is true.
                if (it.usesAtami) {
                    preference("Atami Expire") {
                        summary = it.atamiExpire
                    }
                }
                preference(execContainer.messageManager.format("general", "general_msg19")) {
                    onClick {
                        // Captures this license's serial number, so each remove row acts only on
                        // its own license.
                        performRemoveLicense(it.serialNo)
                    }
                }
            }

        }
    }

    /**
     * Sets up the file selector's title, file listing, message and listener first, then calls
     * create() last.
     */
    private fun importConnectionLicense() {
        val context = mainActivity
        val messageManager = execContainer.messageManager
        val licenseManager = execContainer.licenseManager
        FileSelector(context).apply {
            title = messageManager.format("general", "general_msg21")
            isShowFile = true
            message = messageManager.format("general", "general_msg22")
            onFileSelectionListener = object : FileSelector.OnFileSelectionListener {
                override fun onFileSelection(f: File?) {
                    // Cancelling with a null file returns here, with no toast and no menu switch.
                    f ?: return
                    val data = BIZFileUtil.getFileData(f, context, null)
                    // If the file data is null, the && stops here, importLicense is never called
                    // and the failure toast is shown.
                    val result = (data != null) && licenseManager.importLicense(data)
                    if (result) {
                        Toast.makeText(context, messageManager.format("general", "general_msg23"), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, messageManager.format("general", "general_msg24"), Toast.LENGTH_SHORT).show()
                    }
                    // Runs after both the success toast and the failure toast.
                    drawerController.switchToConnectionLicenseMenu()
                }
            }
            create()
        }
    }

    /**
     * Asks for confirmation before removing the license with this serial number. Because the
     * dialog is not cancelable, the user has to press one of its two buttons.
     */
    private fun performRemoveLicense(serialId: String) {
        val context = mainActivity
        val messageManager = execContainer.messageManager
        val licenseManager = execContainer.licenseManager
        AlertDialog.Builder(context).apply {
            setCancelable(false)
            setTitle(messageManager.format("general", "general_msg4"))
            setMessage(messageManager.format("general", "general_msg25"))
            setIcon(android.R.drawable.ic_dialog_alert)
            // The negative button removes the license and then switches to the license menu. The
            // positive button closes the dialog and does nothing else.
            setNegativeButton(messageManager.format("general", "general_msg5")) { _, _ ->
                licenseManager.removeLicense(serialId)
                drawerController.switchToConnectionLicenseMenu()
            }
            setPositiveButton(messageManager.format("general", "general_msg6")) { _, _ -> }
            show()
        }
    }
}
