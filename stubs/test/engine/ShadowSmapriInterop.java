/*
 * Stand-in for the native engine's SATO printer link (the engine is not rebuilt here): a Robolectric
 * shadow that lists the adapter's bonded Bluetooth devices (Robolectric's Bluetooth), reports them
 * as the scan result, and keeps the connection state that connect and disconnect give it.
 */
package engine;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.util.ArrayList;
import java.util.List;
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriBluetoothScanInterface;
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriConnectPrinterInterface;
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriDevice;
import jp.co.galmemex.bizsd.interop.SmapriInterop;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(SmapriInterop.class)
public class ShadowSmapriInterop {
    private static boolean connected;
    public static int testPrints;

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

    @Implementation
    protected boolean scanBluetoothDevice(SmapriBluetoothScanInterface itf) {
        SmapriDevice[] devices = getBondedBluetoothDevices();
        if (devices == null) {
            return false;
        }
        itf.scannedDevice(devices);
        itf.finishScanning();
        return true;
    }

    @Implementation
    protected boolean bondBluetoothDevice(SmapriBluetoothScanInterface itf, String deviceId, String pin) {
        itf.succeededRequestBonding();
        return true;
    }

    @Implementation
    protected void cancelScanBluetoothDevice() {
    }

    @Implementation
    protected boolean connectPrinter(SmapriConnectPrinterInterface itf) {
        connected = true;
        itf.onConnect();
        return true;
    }

    @Implementation
    protected boolean disconnectPrinter() {
        connected = false;
        return true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected boolean isConnecting() {
        return false;
    }

    @Implementation
    protected boolean loadPrinter() {
        return true;
    }

    @Implementation
    protected boolean isPrinting() {
        return false;
    }

    @Implementation
    protected boolean testPrint() {
        testPrints++;
        return connected;
    }

    @Resetter
    public static void reset() {
        connected = false;
        testPrints = 0;
    }
}
