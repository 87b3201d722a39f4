/*
 * Robolectric tests of SatoPrinterMenuFragment, the SmapriMenuFragment settings dialog and its
 * Bluetooth device picker, using a StandInPrinter that listens on a local TCP port and records the
 * bytes it receives. Each test opens MainActivity, moves the drawer to the printer menu and then
 * works through preferences, alerts and dialogs. The screens store their settings in the
 * activity's private preferences, so tests also write values there directly and read them back.
 * ShadowSmapriInterop is reset before and after every test, and connecting and printing run on
 * other threads, so await polls for their results under a 5 s deadline.
 */
package jp.co.galmemex.bizsd.devices.sato.smapri

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference
import engine.ShadowSmapriInterop
import java.net.ServerSocket
import java.time.Duration
import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.devices.sato.smapri.ui.SmapriBluetoothPreference
import jp.co.galmemex.bizsd.devices.sato.smapri.ui.SmapriMenuFragment
import jp.co.galmemex.bizsd.devices.sato.smapri.ui.SmapriPreferencesFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.printers.SatoPrinterMenuFragment
import jp.co.galmemex.bizsd.v1.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import printer.StandInPrinter

/** The SATO printer menu, its settings screen and the Bluetooth printer picker. */
@RunWith(RobolectricTestRunner::class)
class SatoPrinterTest {
    /**
     * Created anew for each test, because JUnit builds a fresh instance per method; tearDown
     * closes it.
     */
    private val device = StandInPrinter()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both runtime Bluetooth permissions are granted in setUp; the last test revokes them again.
     */
    private val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        ShadowSmapriInterop.reset()
        shadowOf(app).grantPermissions(*bluetooth)
    }

    @After
    fun tearDown() {
        ShadowSmapriInterop.reset()
        device.close()
    }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Like pumpUntil elsewhere: it idles the main looper, sleeps 10 ms for the worker threads, and
     * throws IllegalStateException("timed out") after 5 s.
     */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * Activity.getPreferences is the activity's private preferences file; it needs activity set,
     * so using it before openSatoMenu throws UninitializedPropertyAccessException.
     */
    private val prefs get() = activity.getPreferences(Context.MODE_PRIVATE)

    /**
     * Starts MainActivity, idles 100 ms for start-up work, switches the drawer and returns the
     * fragment in the side container; the cast fails if another menu is shown.
     */
    private fun openSatoMenu(): SatoPrinterMenuFragment {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(100)
        activity.drawerController.switchToSatoPrinterMenu()
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.side_menu_fragment_container) as SatoPrinterMenuFragment
    }

    /**
     * A depth-first title search that returns the first match and recurses into nested groups.
     */
    private fun PreferenceGroup.find(title: String): Preference? = (0 until preferenceCount).map { getPreference(it) }
        .firstNotNullOfOrNull { if (it.title == title) it else (it as? PreferenceGroup)?.find(title) }

    private fun PreferenceGroup.byTitle(title: Int) = find(activity.getString(title))!!

    /**
     * single() requires exactly one SmapriMenuFragment to be attached and throws for none or for
     * several.
     */
    private val settingsDialog get() = activity.supportFragmentManager.fragments.filterIsInstance<SmapriMenuFragment>().single()

    private fun openSettings(menu: SatoPrinterMenuFragment): SmapriPreferencesFragment {
        menu.preferenceScreen.byTitle(R.string.menu_printer_settings).performClick()
        idle()
        // The preferences are in the dialog's child fragment manager, under the
        // preferencesFragment container id.
        return settingsDialog.childFragmentManager.findFragmentById(R.id.preferencesFragment) as SmapriPreferencesFragment
    }

    private fun closeSettings() {
        // Pressing the dialog's OK text closes it; the tests then expect the menu label to show
        // the new settings.
        settingsDialog.requireView().findViewById<TextView>(R.id.txtOK).performClick()
        idle()
    }

    private fun SmapriPreferencesFragment.click(key: String) {
        findPreference<Preference>(key)!!.performClick()
        idle()
    }

    /** Types [text] into the preference's edit dialog and presses OK. */
    private fun SmapriPreferencesFragment.enter(key: String, text: String) {
        click(key)
        // The AndroidX preference dialog is added under the tag
        // "androidx.preference.PreferenceFragment.DIALOG" to the manager that holds
        // SmapriPreferencesFragment, and android.R.id.edit is the id of its text field.
        val dialog = (parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Collects the text of every TextView under the view, buttons included, since Button extends
     * TextView.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns an empty list while no dialog has been shown yet, so await can poll it before the
     * progress dialog appears.
     */
    private fun latestDialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView) } ?: emptyList()

    /** Answers the latest alert with [button] and returns its message. */
    private fun answerAlert(button: Int): String {
        // The message is read before the click because the click dismisses the alert; the cast
        // fails if the latest dialog is not an AlertDialog.
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        val message = alert.findViewById<TextView>(android.R.id.message)!!.text.toString()
        alert.getButton(button).performClick()
        idle()
        return message
    }


    @Test
    fun tcpSettingsEnteredOnTheScreenConnectShowTheLabelAndTestPrint() {
        val menu = openSatoMenu()
        // Before any settings are made, the connection label is empty.
        assertEquals("", menu.smapriLabelPreference.title)

        val settings = openSettings(menu)
        assertTrue(activity.getString(R.string.menu_printer_sato) in texts(settingsDialog.requireDialog().window!!.decorView))
        // The transports are exclusive: choosing TCP/IP clears Bluetooth.
        settings.click("smapri.printer.use.tcpip")
        assertFalse(settings.findPreference<CheckBoxPreference>("smapri.printer.use.bluetooth")!!.isChecked)
        settings.click("smapri.printer.use.tcpip") // a checked transport stays checked
        assertTrue(settings.findPreference<CheckBoxPreference>("smapri.printer.use.tcpip")!!.isChecked)
        settings.enter("smapri.printer.tcpip.address", "127.0.0.1")
        // The StandInPrinter port, so the connection goes to the local device that records the
        // bytes.
        settings.enter("smapri.printer.tcpip.port", device.port().toString())
        closeSettings()
        // A TCP label has the form address:port.
        assertEquals("127.0.0.1:${device.port()}", menu.smapriLabelPreference.title)

        val switch = menu.preferenceScreen.byTitle(R.string.menu_printer_connection_state) as TwoStatePreference
        switch.performClick()
        // The outcome is shown as a dialog message, so the test waits for the success text instead
        // of a fixed delay.
        await { activity.getString(R.string.smapri_success_connect_printer) in latestDialogTexts() }
        assertTrue(switch.isChecked)
        assertTrue(activity.execContainer.smapri.isConnected())

        menu.preferenceScreen.byTitle(R.string.menu_test_print).performClick()
        // contains is used because the device buffer may hold other bytes around the test page;
        // the next await waits for printing to end so the connection is idle.
        await { String(device.received(), Charsets.US_ASCII).contains(String(ShadowSmapriInterop.TEST_PAGE, Charsets.US_ASCII)) }
        await { !activity.execContainer.smapri.isPrinting() }

        // Settings while connected: confirm, disconnect, open.
        menu.preferenceScreen.byTitle(R.string.menu_printer_settings).performClick()
        idle()
        // Opening settings while connected asks for confirmation first; answering positive
        // disconnects, turns the switch off and only then opens the settings dialog.
        assertEquals(activity.getString(R.string.smapri_connectiontg_alert), answerAlert(DialogInterface.BUTTON_POSITIVE))
        assertFalse(activity.execContainer.smapri.isConnected())
        assertFalse(switch.isChecked)
        assertTrue(activity.supportFragmentManager.fragments.any { it is SmapriMenuFragment })
    }

    @Test
    fun aWrongPortGivesTheFailureProgressAndLeavesTheSwitchOff() {
        // Binds a free port and closes it at once, leaving a port where nothing listens, so the
        // connection attempt fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        val menu = openSatoMenu()
        // commit() writes synchronously, so the values are in place before the switch starts
        // connecting.
        prefs.edit().putBoolean("smapri.printer.use.bluetooth", false)
            .putString("smapri.printer.tcpip.address", "127.0.0.1").putInt("smapri.printer.tcpip.port", closedPort).commit()

        val switch = menu.preferenceScreen.byTitle(R.string.menu_printer_connection_state) as TwoStatePreference
        switch.performClick()
        await { activity.getString(R.string.smapri_failed_connect_printer) in latestDialogTexts() }
        assertFalse(switch.isChecked)
        assertFalse(activity.execContainer.smapri.isConnected())
        // Waits for the named connecting thread to end, so no connection attempt is left running
        // after the test.
        await { Thread.getAllStackTraces().keys.none { it.name == "Smapri connecting printer thread" } }
    }

    @Test
    fun portAndTimeoutRulesAndTheCrcConfirmationWithItsRestore() {
        val settings = openSettings(openSatoMenu())
        // 0 and 65536 are outside the accepted range, and "abc" is not a number; each one raises
        // the invalid-port alert and leaves the stored port at its 9100 default.
        for (bad in listOf("0", "65536", "abc")) {
            settings.enter("smapri.printer.tcpip.port", bad)
            assertEquals(activity.getString(R.string.smapri_invalid_port_message), answerAlert(DialogInterface.BUTTON_POSITIVE))
        }
        assertEquals(9100, prefs.getInt("smapri.printer.tcpip.port", 0))
        // 65535, the highest valid TCP port, is accepted and stored.
        settings.enter("smapri.printer.tcpip.port", "65535")
        assertEquals(65535, prefs.getInt("smapri.printer.tcpip.port", 0))
        // A timeout of 0 is refused with its own alert, while 1 is the smallest value stored here.
        settings.enter("smapri.printer.response.timeout", "0")
        assertEquals(activity.getString(R.string.smapri_preference_printer_responce_timeout_invalid_message),
            answerAlert(DialogInterface.BUTTON_POSITIVE))
        settings.enter("smapri.printer.response.timeout", "1")
        assertEquals(1, prefs.getInt("smapri.printer.response.timeout", 0))

        val crc = settings.findPreference<CheckBoxPreference>("smapri.printer.crc")!!
        val controlCharacters = settings.findPreference<CheckBoxPreference>("smapri.printer.addition.transmission.control.characters")!!
        // Checking CRC asks for confirmation: negative leaves it unchecked, positive checks it and
        // also turns on the control characters. Unchecking needs no alert and clears both
        // settings.
        settings.click("smapri.printer.crc")
        assertEquals(activity.getString(R.string.smapri_crc_message), answerAlert(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(crc.isChecked)
        settings.click("smapri.printer.crc")
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        assertTrue(crc.isChecked)
        assertTrue(prefs.getBoolean("smapri.printer.addition.transmission.control.characters", false))
        settings.click("smapri.printer.crc")
        assertFalse(prefs.getBoolean("smapri.printer.crc", true))
        assertFalse(controlCharacters.isChecked)
    }

    /**
     * The picker is a DialogFragment tagged "SmapriBluetoothDialog"; the final cast fails the test
     * if the picker was not shown.
     */
    private fun openBluetoothPicker(settings: SmapriPreferencesFragment): AlertDialog {
        settings.click("smapri.printer.bluetooth.address")
        return (settings.parentFragmentManager.findFragmentByTag("SmapriBluetoothDialog") as? DialogFragment)?.dialog as AlertDialog
    }

    /**
     * Each row is the label of a SmapriDevice adapter item; the scan entry is an item as well,
     * which is why it shows up in the bonded-device list.
     */
    private fun AlertDialog.rows() = findViewById<ListView>(R.id.device_list)!!.let { list ->
        (0 until list.adapter.count).map { (list.adapter.getItem(it) as SmapriDevice).toLabelString() }
    }

    private fun AlertDialog.clickRow(position: Int) {
        // Clicks the row through the ListView's item-click path with no row view and id 0, as the
        // picker's listener receives it.
        findViewById<ListView>(R.id.device_list)!!.performItemClick(null, position, 0)
        idle()
    }

    /**
     * A Robolectric Bluetooth device with the given address and name.
     */
    private fun bluetoothDevice(address: String, name: String): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    /**
     * With the filter on, only the printer among the bonded devices is listed, followed by the
     * scan entry. Picking it and confirming stores its address and shows "name(address)" as both
     * the summary and the menu label.
     */
    @Test
    fun aBondedPrinterPickedInTheDialogIsSavedAndShown() {
        val printer = bluetoothDevice("00:11:22:33:44:55", "SATO CL4NX")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(bluetoothDevice("00:11:22:33:44:66", "Headset"), printer))
        val menu = openSatoMenu()
        // The filter is written before the settings screen opens, so the picker reads it when
        // building its list.
        prefs.edit().putBoolean("smapri.printer.bluetooth.use.filter", true).commit()
        val settings = openSettings(menu)
        val preference = settings.findPreference<SmapriBluetoothPreference>("smapri.printer.bluetooth.address")!!

        val picker = openBluetoothPicker(settings)
        assertEquals(listOf("SATO CL4NX\n00:11:22:33:44:55", activity.getString(R.string.smapri_scan_bluetooth)), picker.rows())
        picker.clickRow(0)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("00:11:22:33:44:55", prefs.getString("smapri.printer.bluetooth.address", null))
        assertEquals("SATO CL4NX(00:11:22:33:44:55)", preference.summary)
        closeSettings()
        assertEquals("SATO CL4NX(00:11:22:33:44:55)", menu.smapriLabelPreference.title)
    }

    /**
     * With auto pairing and PIN "0000", scanning starts discovery and hides the confirm button,
     * and a found device appears as the only row. Clicking the row sets the PIN, and the
     * bond-state broadcast decides the result: NONE shows a failure toast and keeps the picker
     * open, BONDED closes it and saves the address.
     */
    @Test
    fun theScanButtonDiscoversAndTheBondBroadcastDecidesWithThePin() {
        val menu = openSatoMenu()
        prefs.edit().putBoolean("smapri.printer.bluetooth.auto.pairing", true).putString("smapri.printer.bluetooth.pin", "0000").commit()
        val picker = openBluetoothPicker(openSettings(menu))
        picker.findViewById<View>(R.id.btn_device_scan)!!.performClick()
        idle()
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)
        assertEquals(View.GONE, picker.getButton(DialogInterface.BUTTON_POSITIVE).visibility)

        val found = bluetoothDevice("00:11:22:33:44:77", "SATO FX3")
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        idle()
        assertEquals(listOf("SATO FX3\n00:11:22:33:44:77"), picker.rows())
        // Clicks the row again before each broadcast, so every bond attempt sets the PIN and is
        // then completed with the given state.
        fun bondEnds(state: Int) {
            picker.clickRow(0)
            assertEquals("0000", String(shadowOf(found).pin))
            activity.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state))
            idle()
        }
        bondEnds(BluetoothDevice.BOND_NONE)
        assertEquals(activity.getString(R.string.smapri_failed_bond_bluetooth), ShadowToast.getTextOfLatestToast())
        assertTrue(picker.isShowing)
        bondEnds(BluetoothDevice.BOND_BONDED)
        assertFalse(picker.isShowing)
        assertEquals("00:11:22:33:44:77", prefs.getString("smapri.printer.bluetooth.address", null))
    }

    @Test
    fun aRefusedBluetoothPermissionClosesThePickerWithoutAskingTheEngine() {
        shadowOf(app).denyPermissions(*bluetooth)
        val menu = openSatoMenu() // its own request stays unanswered, so the picker's is refused
        // The device throws SecurityException when read without permission, so the test would fail
        // if the code touched it before checking the permission.
        val printer = bluetoothDevice("00:11:22:33:44:55", "SATO CL4NX").also { shadowOf(it).setShouldThrowSecurityExceptions(true) }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        val settings = openSettings(menu)
        settings.click("smapri.printer.bluetooth.address")
        // The refusal shows a toast and the picker dialog is never added.
        assertEquals(activity.getString(R.string.smapri_bluetooth_need_permission), ShadowToast.getTextOfLatestToast())
        assertNull(settings.parentFragmentManager.findFragmentByTag("SmapriBluetoothDialog"))
    }
}
