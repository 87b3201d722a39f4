/*
 * Builds the side-menu screen for a SATO label printer driven through execContainer.smapri, with a
 * back entry, a connection switch, a label row for the chosen printer, print settings and test
 * print. Turning the switch on starts a connection on a new HandlerThread while the root fragment
 * shows progress, and the connection callbacks hop back to the UI thread to reset the switch and
 * end the progress. The printer label is read from the activity's private preferences, as either a
 * bonded Bluetooth device or a TCP/IP host and port. The label is recomputed after the settings
 * dialog reports back and after Bluetooth permission is granted.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments.printers

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriConnectPrinterInterface
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriDevice
import jp.co.galmemex.bizsd.devices.sato.smapri.ui.SmapriMenuFragment
import jp.co.galmemex.bizsd.ui.BIZRootFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.AbstractSideMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuPreference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuSwitchPreference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onChange
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.switch
import jp.co.galmemex.bizsd.v1.R

class SatoPrinterMenuFragment : AbstractSideMenuFragment() {

    /**
     * Kept so the settings dialog's OK handler can resync the switch after it disconnects the
     * printer.
     */
    private lateinit var printerConnectionStatePreference: SideMenuSwitchPreference

    /**
     * Assigned while the screen is built, so the permission callback and showSmapriPreference can
     * only use it after onCreatePreferences has run.
     */
    internal lateinit var smapriLabelPreference: SideMenuPreference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        screen {
            // Read once when the screen is built, so the enabled states below keep this snapshot
            // until the screen is created again.
            val printConnecting = execContainer.smapri.isConnecting()

            if (printConnecting) {
                // printer is connecting.
                Toast.makeText(requireContext(),
                    getString(R.string.smapri_note_connecting_printer), Toast.LENGTH_SHORT).show()
            }

            // back to previous menu.
            category(getString(R.string.menu_menu)) {
                preference(getString(R.string.menu_back)) {
                    onClick {
                        // 前画面に戻る
                        drawerController.switchToPrinterMenu()
                    }
                }
            }

            // Sato printer.
            category(getString(R.string.menu_printer_sato)) {
                switch(getString(R.string.menu_printer_connection_state)) {
                    printerConnectionStatePreference = this

                    // While a connection is in progress the switch is disabled and its checked
                    // state is not synced; otherwise it mirrors the live connection.
                    if (!printConnecting) {
                        isChecked = execContainer.smapri.isConnected()
                    } else {
                        // printer is connecting.
                        // disable this preference.
                        isEnabled = false
                    }
                    // An unchecked switch leads to a connect attempt and a checked one to an
                    // immediate disconnect on the UI thread.
                    onChange { _ ->
                        if (!isChecked) {
                            // disconnected.
                            // connect printer.
                            val fragment = supportFragmentManager.findFragmentById(R.id.root_fragment_container)
                            // If the root container holds no BIZRootFragment, nothing is attempted
                            // and no progress is shown.
                            if (fragment is BIZRootFragment) {
                                // Each connect attempt gets its own thread so connectPrinter never
                                // blocks the UI thread, and every exit path below quits that
                                // thread.
                                val thread = HandlerThread("Smapri connecting printer thread")
                                thread.start()
                                val handler = Handler(thread.looper)
                                handler.post {
                                    val result = execContainer.smapri.connectPrinter(object : SmapriConnectPrinterInterface {
                                        override fun onConnect() {
                                            mainActivity.runOnUiThread {
                                                // Both callbacks post to the UI thread, which is
                                                // still busy running this onChange, so they run only
                                                // after startProgress below has been called.
                                                fragment.stopProgress(getString(R.string.smapri_success_connect_printer))
                                            }
                                            thread.quitSafely()
                                        }

                                        override fun onException(message: String) {
                                            mainActivity.runOnUiThread {
                                                // The connection failed, so the switch is turned
                                                // back off to match.
                                                this@switch.isChecked = false
                                                fragment.stopProgressNg(getString(R.string.smapri_failed_connect_printer))
                                            }
                                            thread.quitSafely()
                                        }
                                    })
                                    // A false result means no callback will fire, so this path
                                    // does its own cleanup by quitting the thread, unchecking the
                                    // switch and hiding progress without a message.
                                    if (!result) {
                                        thread.quitSafely()
                                        mainActivity.runOnUiThread {
                                            this@switch.isChecked = false
                                            fragment.hideProgress()
                                        }
                                    }
                                }
                                fragment.startProgress(getString(R.string.smapri_connecting_printer))
                            }
                        } else {
                            // connected.
                            // disconnect printer.
                            execContainer.smapri.disconnectPrinter()
                        }
                    }
                }
            }

            // select printer.
            category(getString(R.string.menu_selected_printer)) {
                // This row has no click action and only displays the current printer label.
                preference {
                    smapriLabelPreference = this
                    title = getSmapriPrinterLabel()
                }

                // print settings.
                preference(getString(R.string.menu_printer_settings)) {
                    // Disabled for as long as a connection attempt was in progress when the screen
                    // was built.
                    isEnabled = !printConnecting

                    onClick {
                        // Three cases apply: while printing, only an information dialog is shown;
                        // while connected, the user must confirm a disconnect first; otherwise
                        // settings open at once.
                        if (execContainer.smapri.isPrinting()) {
                            // printing; preferences can't be opened.
                            val builder = AlertDialog.Builder(requireContext())
                            builder.setCancelable(true)
                            builder.setTitle(R.string.menu_printer_sato)
                            builder.setMessage(R.string.smapri_printing_alert)
                            builder.setIcon(android.R.drawable.ic_dialog_info)
                            builder.setPositiveButton(android.R.string.ok) { di, _ ->
                                di.cancel()
                            }
                            builder.create().show()
                        } else if (execContainer.smapri.isConnected()) {
                            // printer connected.
                            // disconnect before preference menu.
                            val builder = AlertDialog.Builder(requireContext())
                            builder.setCancelable(true)
                            builder.setTitle(R.string.menu_printer_sato)
                            builder.setMessage(R.string.smapri_connectiontg_alert)
                            builder.setIcon(android.R.drawable.ic_dialog_info)
                            builder.setNegativeButton(android.R.string.cancel) { di, _ ->
                                di.cancel()
                            }
                            builder.setPositiveButton(android.R.string.ok) { di, _ ->
                                di.cancel()
                                execContainer.smapri.disconnectPrinter()
                                // The switch is set from the real state after disconnectPrinter
                                // rather than forced to false.
                                printerConnectionStatePreference.isChecked = execContainer.smapri.isConnected()
                                showSmapriPreference()
                            }
                            builder.create().show()
                        } else {
                            // printer not connected.
                            // print settings.
                            showSmapriPreference()
                        }
                    }
                }

                // test print settings.
                preference(getString(R.string.menu_test_print)) {
                    // Test print uses the same build-time snapshot as print settings.
                    isEnabled = !printConnecting

                    onClick {
                        // test print now.
                        execContainer.smapri.testPrint()
                    }
                }
            }

            // request BLUETOOTH_CONNECT on API 31 or higher,
            // then refresh the printer label when it is granted.
            val printPref = mainActivity.getPreferences(Context.MODE_PRIVATE)
            // The key defaults to true, so Bluetooth is assumed until a TCP/IP choice has been
            // stored.
            val useBluetooth = printPref.getBoolean("smapri.printer.use.bluetooth", true)
            if (useBluetooth) {
                val fragment = requireActivity().supportFragmentManager.findFragmentById(R.id.root_fragment_container)
                if (fragment is BIZRootFragment) {
                    val permissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
                    // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older
                    // versions skip the request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!fragment.hasPermissions(permissions)) {
                            fragment.requestPermissions(permissions, object : BIZRootFragment.OnRequestPermissionsResultCallback {
                                override fun onRequestPermissionsResult(grantCount: Int) {
                                    // The result is checked again with hasPermissions instead of
                                    // relying on grantCount.
                                    if (fragment.hasPermissions(permissions)) {
                                        // Recomputed so the bonded-device lookup can run now that
                                        // the permission is held.
                                        smapriLabelPreference.title = getSmapriPrinterLabel()
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "name(address)" for Bluetooth, "host:port" for TCP/IP, or an empty string when no
     * address is stored, reading the same preference keys the screen reads.
     */
    fun getSmapriPrinterLabel(): String {
        val printPref = mainActivity.getPreferences(Context.MODE_PRIVATE)
        val useBluetooth = printPref.getBoolean("smapri.printer.use.bluetooth", true)
        if (useBluetooth) {
            // use bluetooth.
            val devices = execContainer.smapri.getBondedBluetoothDevices()
            // The default of "" means a missing key never yields null, so the non-null assertion
            // holds for the default case.
            val address = printPref.getString("smapri.printer.bluetooth.address", "")!!
            if (address.isEmpty()) {
                // nothing address in preferences.
                return ""
            }
            var device : SmapriDevice? = null
            if (devices != null) {
                // The address match ignores case, and the loop does not stop at a hit, so the last
                // matching bonded device wins.
                for (d in devices) {
                    if (d.address().equals(address, true)) {
                        device = d
                    }
                }
            }
            // A stored address with no bonded match, or a null device list, still shows the
            // address under the unbonded placeholder name.
            if (device == null) {
                // nothing bonded device in address.
                device = SmapriDevice(getString(R.string.smapri_unbonded_bluetooth), address)
            }
            return "${device.name()}(${device.address()})"
        } else {
            // use tcp/ip.
            return if (printPref.contains("smapri.printer.tcpip.address")) {
                "${printPref.getString("smapri.printer.tcpip.address", "")}" +
                        ":${printPref.getInt("smapri.printer.tcpip.port", 9100)}"
            } else {
                ""
            }
        }
    }

    private fun showSmapriPreference() {
        // The lambda handed to SmapriMenuFragment recomputes the label row from preferences, so a
        // printer chosen in that dialog shows up here.
        val smapriMenu = SmapriMenuFragment {
            smapriLabelPreference.title = getSmapriPrinterLabel()
        }
        // Shown on the activity's fragment manager under a fixed tag.
        smapriMenu.show(supportFragmentManager, "SmaPri Preferences")
    }

}
