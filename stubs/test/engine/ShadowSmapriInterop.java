/*
 * Stand-in for the native engine's SATO printer link (the engine is not rebuilt here): a Robolectric
 * shadow that reads the saved printer settings, connects, tests and closes a TcpPrinter or
 * BluetoothPrinter of jp.co.telrinia.android.printer with them, and lists, scans and bonds Bluetooth
 * devices through Android's Bluetooth API (Robolectric's shadows).
 */
package engine;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jp.co.galmemex.bizsd.MainActivity;
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriBluetoothScanInterface;
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriConnectPrinterInterface;
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriDevice;
import jp.co.galmemex.bizsd.interop.SmapriInterop;
import jp.co.telrinia.android.printer.BluetoothPrinter;
import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.printer.TcpPrinter;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(SmapriInterop.class)
public class ShadowSmapriInterop {
    /** The test page: one SBPL job printing "TEST PRINT". */
    public static final byte[] TEST_PAGE =
            "\u001BA\u001BH0100\u001BV0100\u001BL0202\u001BSTEST PRINT\u001BQ1\u001BZ".getBytes(StandardCharsets.US_ASCII);

    private static SharedPreferences settings;
    private static volatile Printer printer;
    private static volatile boolean connecting;
    private static volatile boolean printing;
    private static BroadcastReceiver scanReceiver;
    private static final Map<String, BluetoothDevice> found = new LinkedHashMap<>();

    @SuppressLint("MissingPermission")
    @Implementation
    protected SmapriDevice[] getBondedBluetoothDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        List<SmapriDevice> devices = new ArrayList<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            devices.add(new SmapriDevice(device.getName(), device.getAddress()));
        }
        return devices.toArray(new SmapriDevice[0]);
    }

    /** Discovery: each device found is reported with all found so far; the end of discovery finishes. */
    @SuppressLint("MissingPermission")
    @Implementation
    protected boolean scanBluetoothDevice(SmapriBluetoothScanInterface itf) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        cancelScanBluetoothDevice();
        found.clear();
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    found.put(device.getAddress(), device);
                    List<SmapriDevice> devices = new ArrayList<>();
                    for (BluetoothDevice d : found.values()) {
                        devices.add(new SmapriDevice(d.getName(), d.getAddress()));
                    }
                    itf.scannedDevice(devices.toArray(new SmapriDevice[0]));
                } else {
                    stopScanReceiver();
                    itf.finishScanning();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        RuntimeEnvironment.getApplication().registerReceiver(scanReceiver, filter);
        if (!adapter.startDiscovery()) {
            stopScanReceiver();
            return false;
        }
        return true;
    }

    /** Bonds a found (or any) device, with the PIN when one is given; the bond-state broadcast tells the outcome. */
    @SuppressLint("MissingPermission")
    @Implementation
    protected boolean bondBluetoothDevice(SmapriBluetoothScanInterface itf, String deviceId, String pin) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        BluetoothDevice device = found.get(deviceId);
        if (device == null) {
            device = adapter.getRemoteDevice(deviceId);
        }
        if (!pin.isEmpty()) {
            device.setPin(pin.getBytes(StandardCharsets.US_ASCII));
        }
        return device.createBond();
    }

    @SuppressLint("MissingPermission")
    @Implementation
    protected void cancelScanBluetoothDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        stopScanReceiver();
    }

    private static void stopScanReceiver() {
        if (scanReceiver != null) {
            RuntimeEnvironment.getApplication().unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
    }

    /** Opens the printer that the saved settings name; onConnect or onException come from a background thread. */
    @Implementation
    protected boolean connectPrinter(SmapriConnectPrinterInterface itf) {
        if (connecting) {
            return false;
        }
        if (settings == null) {
            loadPrinter();
        }
        PrinterProtocolType protocol = PrinterProtocolType.values()[settings.getInt("smapri.printer.protocol", 2)];
        boolean crc = settings.getBoolean("smapri.printer.crc", false);
        final Printer p;
        if (settings.getBoolean("smapri.printer.use.bluetooth", true)) {
            String address = settings.getString("smapri.printer.bluetooth.address", "");
            if (address.isEmpty()) {
                return false;
            }
            p = new BluetoothPrinter(address, protocol, crc);
        } else {
            String address = settings.getString("smapri.printer.tcpip.address", "");
            if (address.isEmpty()) {
                return false;
            }
            p = new TcpPrinter(address, settings.getInt("smapri.printer.tcpip.port", 9100), protocol, crc);
        }
        p.setReadTimeout(settings.getInt("smapri.printer.response.timeout", 20000));
        disconnectPrinter();
        connecting = true;
        new Thread(() -> {
            try {
                p.connect();
                printer = p;
                connecting = false;
                itf.onConnect();
            } catch (Exception e) {
                connecting = false;
                itf.onException(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }, "stand-in engine: connect printer").start();
        return true;
    }

    @Implementation
    protected boolean disconnectPrinter() {
        Printer p = printer;
        printer = null;
        if (p == null) {
            return false;
        }
        p.close();
        return true;
    }

    @Implementation
    protected boolean isConnected() {
        Printer p = printer;
        return p != null && p.isConnected();
    }

    @Implementation
    protected boolean isConnecting() {
        return connecting;
    }

    /** Takes the printer settings that the settings screen saved (the activity's preferences file). */
    @Implementation
    protected boolean loadPrinter() {
        settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        return true;
    }

    @Implementation
    protected boolean isPrinting() {
        return printing;
    }

    /** Sends the test page from a background thread; framed when "addition transmission control characters" is on. */
    @Implementation
    protected boolean testPrint() {
        Printer p = printer;
        if (p == null || !p.isConnected() || printing) {
            return false;
        }
        boolean addFrame = settings.getBoolean("smapri.printer.addition.transmission.control.characters", false);
        printing = true;
        new Thread(() -> {
            try {
                p.writePrintCommand(TEST_PAGE, addFrame);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                printing = false;
            }
        }, "stand-in engine: test print").start();
        return true;
    }

    @Resetter
    public static void reset() {
        if (printer != null) {
            printer.close();
        }
        printer = null;
        connecting = false;
        printing = false;
        settings = null;
        scanReceiver = null;
        found.clear();
    }
}
