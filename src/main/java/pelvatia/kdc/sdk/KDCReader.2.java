package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Connection states are plain ints here: 0 none, 3 connected, 4 lost, 5 failed, 6 configured.
 */
public class KDCReader
        implements KDCConnectionObserver.ConnectionStateListenerEx2,
        KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener,
        KDCConnectionAgentListener {

    private enum ReaderState {
        IDLE, READY
    }

    private final ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList;
    private final Map<String, String> uniqueUhfData;
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    private volatile boolean connDone;
    private KDCConnectionListener kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListenerEx2 kdcConnectionListenerEx2;
    private KDCErrorListener kdcErrorListener;
    private KDCScanResultListener mScanResultListener;
    /**
     * Parallel queues drained by onConnectionChangedEx(); see there.
     */
    private Vector<KDCConnection> connectionVector = new Vector<>();
    private Vector<KDCDevice> deviceVector = new Vector<>();
    private Vector<Integer> stateVector = new Vector<>();
    private Vector<Bundle> infoVector = new Vector<>();
    private ConfigThread configThread;
    private UsbActionThread usbActionThread;
    //=========================================================================================
    //  Variables For internal use
    //=========================================================================================
    private volatile boolean disconnectByUser;
    private int mConnectionState = 0;
    private ReaderState readerState = ReaderState.IDLE;
    private KDCConnection connection;
    private KDCConnectionAgent connectionAgent;
    private KDCDevice<?> currentDevice;
    private WeakReference<Context> wrContext = new WeakReference<>(null);
    private String mManufacturerData;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private final KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
    private boolean isUniqueUhfEnabled;
    private final ExecutorService executorService;

    /**
     * Records the state first, then notifies exactly one listener: Ex2 if set, else Ex, else the
     * plain listener. The plain listener gets rawDevice, which is null for non-Bluetooth devices.
     */
    private void fireKDCConnectionListener(KDCDevice device, BluetoothDevice rawDevice, int state, Bundle info) {
        mConnectionState = state;
        // 0 and 5 (none, failed) and 4 (lost) return to IDLE; 3 (connected) and 6 (configured) set
        // READY; any other state leaves readerState as it is.
        switch (state) {
            case 0: // no connection
            case 5: // connection failed
                readerState = ReaderState.IDLE;
                break;
            case 4: // connection lost
                readerState = ReaderState.IDLE;
                break;
            case 3: // connected
                readerState = ReaderState.READY;
                break;
            case 6: // configured
                readerState = ReaderState.READY;
                break;
            default:
                break;
        }

        if (kdcConnectionListenerEx2 != null) {
            kdcConnectionListenerEx2.ConnectionChangedEx(device, state, info);
        } else if (kdcConnectionListenerEx != null) {
            kdcConnectionListenerEx.ConnectionChangedEx(device, state);
        } else if (kdcConnectionListener != null) {
            kdcConnectionListener.ConnectionChanged(rawDevice, state);
        }
    }

    @Override
    public void onConnectionChangedEx(KDCDevice device, int connState, Bundle info) {
        Log.i("KDCReader", "ConnectionChangedEx (" + connState + ")");
        deviceVector.add(device);
        stateVector.add(connState);
        // This records whichever connection is current when the event arrives, not the one that
        // raised it.
        connectionVector.add(connection);
        infoVector.add(info);

        // The four vectors form one FIFO queue of events and must always be added to and removed
        // from together, index 0 first, or a state would be paired with another event's device,
        // connection or info. An event that arrives while an earlier one is being handled is
        // queued and drained in order by this loop.
        while (!stateVector.isEmpty()) {
            KDCConnection conn = null;
            KDCDevice dev = null;
            BluetoothDevice btDevice = null;
            Bundle connInfo = null;

            try {
                connState = stateVector.remove(0);
                conn = connectionVector.remove(0);
                dev = deviceVector.remove(0);
                connInfo = infoVector.remove(0);
            } catch (ArrayIndexOutOfBoundsException ignored) {
                break;
            }

            if (dev != null && dev.GetType().equals("BLUETOOTH")) {
                try {
                    btDevice = (BluetoothDevice) dev.GetDevice();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }

            switch (connState) {
                case 3: // connected
                    if (conn != null) {
                        setCurrentDevice(conn.getDevice());
                    }

                    // Only one ConfigThread is kept; a new connected event interrupts the previous
                    // one before replacing it.
                    if (configThread != null) {
                        configThread.interrupt();
                    }

                    configThread = new ConfigThread(this, conn, dev);
                    configThread.start();
                    // the listener is notified once configuration is done
                    continue;

                case 6: // configured
                    configureKDCReader(conn);
                    // Wakes a caller blocked in connectSync().
                    sendSignal(connLock, connCond);
                    break;

                case 0: // no connection
                case 5: // connection failed
                case 4: // connection lost
                    // Every ending state detaches the agent listener and resets the unique-UHF
                    // data, so a later connection starts without stale state.
                    connectionAgent.setAgentListener(null);
                    if (conn != null) conn.setCachedKDCDeviceInfo(null);
                    uniqueUhfData.clear();
                    isUniqueUhfEnabled = false;

                    if (connState == 0) {
                        connectionNone();
                    } else if (connState == 4) {
                        connectionLost();
                    } else { // connection failed
                        connectionFailed();
                    }
                    break;
            }
            fireKDCConnectionListener(dev, btDevice, connState, connInfo);

            // Auto-reconnect runs only after the listener has seen the lost state, only when the
            // setting exists, and only for an LE smart connection.
            if (connState == 4 && settingManager.exist(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION) && this.connection instanceof KDCLeSmartConnection) {
                this.connection.connect(dev, true);
            }
        }
    }

    @Override // ScanListener
    public void onDeviceScanned(String connType, String subType, String deviceName, BluetoothDevice device, String manufacturerData) {
        // Only devices named with the KDC or SKX prefix are kept. A null name drops the device.
        if (device.getName() == null || !(device.getName().startsWith("KDC") || device.getName().startsWith("SKX"))) {
            return;
        }

        // The manufacturer-data filter applies only when a non-empty filter is set; a device
        // without data then fails it.
        if (mManufacturerData != null && !mManufacturerData.isEmpty()) {
            if (manufacturerData == null || !(mManufacturerData.contentEquals(manufacturerData))) {
                return;
            }
        }

        // Duplicates are dropped by BluetoothDevice equality, so each device is reported once
        // until the list is cleared.
        for (KDCDevice<BluetoothDevice> aDevice : mAvailScannedDeviceList) {
            if (aDevice.GetDevice().equals(device)) {
                return;
            }
        }

        final KDCDevice<BluetoothDevice> scannedDevice = new KDCDevice<>();
        scannedDevice.setType(connType);
        scannedDevice.setSubType(subType);
        scannedDevice.setDevice(device);
        mAvailScannedDeviceList.add(scannedDevice);

        if (mainHandler != null) {
            // The list is updated on the scanning thread, but the listener is called on the main
            // thread.
            mainHandler.post(() -> {
                if (mScanResultListener != null) {
                    mScanResultListener.onDeviceScanned(scannedDevice);
                }
            });
        }
    }

    @Override // ScanListener
    public void onScanFailed(int errorCode) {
        if (mainHandler != null) {
            mainHandler.post(() -> {
                if (mScanResultListener != null) {
                    mScanResultListener.onScanFailed(errorCode);
                }
            });
        }
    }

    @Override // ErrorListener
    public void onError(final KDCDevice device, final int errorCode) {
        if (mainHandler != null) {
            mainHandler.post(() -> {
                if (kdcErrorListener != null) {
                    kdcErrorListener.ErrorReceived(device, errorCode);
                }
            });
        }
    }

/*--------------------------------------------------------------
 *  Calls to retrieve available KDC Device
 *--------------------------------------------------------------*/

    /**
     * Retrieves KDC devices of the specified kind whose underlying device is an instance of the given class.
     * @param connectionType Kind of devices to retrieve.<br><br>
     *   <b>Bonded Bluetooth Classic / LE: "BondedBluetooth"</b><br>
     *   <b>Scanned Bluetooth LE: "ScannedBluetooth"</b><br>
     *   <b>USB: "AttachedUsbDevice"</b><br><br>
     *
     * @param clazz Device class — BluetoothDevice or UsbDevice.<br><br>
     *
     * @param <T> Type — BluetoothDevice or UsbDevice.<br><br>
     *
     * @return List of KDCDevice objects
     */
    public <T extends Parcelable> ArrayList<KDCDevice<T>> GetAvailableDeviceListEx(String connectionType, Class<T> clazz) {
        ArrayList<KDCDevice<T>> list = new ArrayList<>();

        // An unrecognised type yields an empty list.
        switch (connectionType) {
            case "BondedBluetooth":
                for (BluetoothDevice device : GetAvailableDeviceList()) {
                    if (clazz.isInstance(device)) {
                        list.add(new KDCDevice<>(clazz.cast(device)));
                    }
                }
                break;

            case "ScannedBluetooth":
                for (KDCDevice<BluetoothDevice> device : mAvailScannedDeviceList) {
                    if (clazz.isInstance(device.GetDevice())) {
                        // Unchecked cast, valid because isInstance() was tested on the wrapped
                        // device just above.
                        list.add((KDCDevice<T>) device);
                    }
                }
                break;

            case "AttachedUsbDevice":
                Context context = wrContext.get();
                UsbManager usbManager = null;

                if (context != null) {
                    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                }

                // With no context or no USB service this iterates an empty list.
                for (UsbDevice device : usbManager != null && usbManager.getDeviceList() != null ? usbManager.getDeviceList().values() : new ArrayList<UsbDevice>()) {
                    if (KDCUsbConnection.isSupportedDevice(device) && clazz.isInstance(device)) {
                        KDCDevice<T> kdcDevice = new KDCDevice<>(clazz.cast(device));
                        kdcDevice.setSubType("USBDEVICE");
                        kdcDevice.setDeviceName(device.getDeviceName());

                        list.add(kdcDevice);
                    }
                }
                break;
        }

        return list;
    }

    /**
     * Retrieves KDC devices of the specified kind.
     * @param connType Kind of devices to retrieve.<br><br>
     *   <b>Bonded Bluetooth Classic / LE: "BondedBluetooth"</b><br>
     *   <b>Scanned Bluetooth LE: "ScannedBluetooth"</b><br>
     *   <b>USB: "AttachedUsbDevice"</b><br><br>
     * @return List of KDCDevice objects
     */
    public ArrayList<KDCDevice<?>> GetAvailableDeviceListEx(String connType) {
        ArrayList<KDCDevice<?>> list = new ArrayList<>();

        switch (connType) {
            case "BondedBluetooth":
                for (BluetoothDevice device : GetAvailableDeviceList()) {
                    list.add(new KDCDevice<>(device));
                }
                break;

            case "AttachedUsbDevice":
                Context context = wrContext.get();
                UsbManager usbManager = null;
                PackageManager packageManager;

                // This overload also requires the USB host feature before asking for the USB
                // service.
                if (context != null && (packageManager = context.getPackageManager()) != null) {
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    }
                }

                for (UsbDevice device : usbManager != null && usbManager.getDeviceList() != null ? usbManager.getDeviceList().values() : new ArrayList<UsbDevice>()) {
                    if (KDCUsbConnection.isSupportedDevice(device)) {
                        KDCDevice<UsbDevice> kdcDevice = new KDCDevice<>(device);
                        kdcDevice.setSubType("USBDEVICE");
                        kdcDevice.setDeviceName(device.getDeviceName());

                        String productName = device.getProductName();
                        // kdcName is set only from a non-empty product name.
                        if (productName != null && !productName.isEmpty()) {
                            kdcDevice.setKdcName(productName);
                        }

                        list.add(kdcDevice);
                    }
                }
                break;

            case "ScannedBluetooth":
                // Adds the same KDCDevice objects held in the scanned list, not copies.
                list.addAll(mAvailScannedDeviceList);
                break;
        }

        return list;
    }

    /*--------------------------------------------------------------*/

    /**
     * Get Current Connected KDC Device
     *
     * @return KDCDevice instance
     */
    private synchronized KDCDevice<?> getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Set currently connected KDC Device
     */
    private synchronized void setCurrentDevice(KDCDevice<?> dev) {
        this.currentDevice = dev;
    }

    /**
     * Execute command through connection interface.  BLOCKING call, will return the result of the
     * command execution.
     *
     * @param command KDCCommand type command
     * @return result of command execution, KDCCommandResult type result
     */
    private KDCCommandResult execCommand(final KDCCommand command) {
        // Without an agent or the ACTIVATED setting, no I/O happens and a result built from the
        // command alone is returned. The command runs on executorService while the caller blocks
        // on the future.
        if (connectionAgent == null || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
            return new KDCCommandResult(command);

        Future<KDCCommandResult> future = executorService.submit(() -> connectionAgent.execCommand(command));
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return new KDCCommandResult(command);
    }

    private KPOSCommandResult execCommand(final KPOSCommand command) {
        // The event flag is cleared before the checks, so it is reset even when the call returns
        // early.
        setEventFired(false);

        // POS commands additionally require POS support.
        if (!IsPOSSupported() || connectionAgent == null || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
            return new KPOSCommandResult(command);

        final Future<KPOSCommandResult> future = executorService.submit(() -> connectionAgent.execCommand(command));
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return new KPOSCommandResult(command);
    }

    private KPOSCommandResult execDownloadCommand(final KPOSCommand command) {
        setEventFired(false);

        if (!IsPOSSupported() || connectionAgent == null || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
            return new KPOSCommandResult(command);

        final Future<KPOSCommandResult> future = executorService.submit(() -> connectionAgent.execDownloadCommand(command));
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return new KPOSCommandResult(command);
    }

    /**
     * Execute command through connection interface.  The command result is not returned;
     * the call only waits until the command has been handed to the connection.
     *
     * @param command KDCCommand type command
     */
    private void execCommandNoWait(final KDCCommand command) {
        if (connectionAgent == null || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) return;

        // Although the command result is dropped, this still blocks until the agent call returns.
        Future<?> future = executorService.submit(() -> {
            connectionAgent.execCommandNoWait(command);
        });
        try {
            future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Execute command through connection interface.  BLOCKING call, will return the result of the
     * command execution.  It will have no /r terminator and return when there is no more data for
     * a read period
     *
     * @param command KDCCommand type command
     * @return result of command execution, KDCCommandResult type result
     */
    private KDCCommandResult execCommandWoTerminator(final KDCCommand command) {
        setEventFired(false);

        if (connectionAgent == null || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
            return new KDCCommandResult(command);

        final Future<KDCCommandResult> future = executorService.submit(() -> connectionAgent.execCommandWoTerminator(command));
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return new KDCCommandResult(command);
    }

    /**
     * Synchronized KDC device connection function - make connection to the KDC device and
     * wait for notification from the other concurrent thread where
     * the connection result is processed.
     *
     * @param dev KDC device to connect to
     * @return connection success or fail
     */
    private boolean connectSync(KDCDevice dev) {
        synchronized (this) {
            if (connection != null) {
                // The old link is stopped and its cached device info cleared before
                // selectConnectionMode(), which may replace the connection field.
                connection.stop(true);
                connection.setCachedKDCDeviceInfo(null);
            }
            disconnectByUser = false;
            selectConnectionMode(dev);
            connDone = false;

            if (connection == null) {
                Log.i("KDCReader", "connection is null");
                return false;
            } else if (!connection.connect(dev))
                return false;
        }

        // The wait is outside synchronized(this) because the state callback calls the synchronized
        // setCurrentDevice() while connecting; holding the monitor here would block it. The wait
        // ends once sendSignal() on this lock and condition has set connDone: after configuration,
        // on an ending event (0, 4, 5) or on a forced disconnect.
        connLock.lock();

        try {
            while (!connDone) {
                connCond.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } finally {
            connLock.unlock();
        }

        // This reads the connection after the wake-up, so it reports the link's actual state, not
        // the connect() return value.
        return (connection != null) && connection.isConnected();
    }

    /**
     * Begin seeking a Bluetooth Classic or Bluetooth LE connection to KDC device in query.
     * Iterate all paired Bluetooth devices and stops if the connection is established with the first KDC device
     *
     * @return Connection success
     */
    public boolean Connect() {
        ArrayList<BluetoothDevice> list = GetAvailableDeviceList();

        try {
            for (BluetoothDevice device : list) {
                // Dual-mode and LE devices are treated as SMART; all others as CLASSIC.
                boolean isSmart = (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL || device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
                setCurrentDevice(new KDCDevice<>("BLUETOOTH", isSmart ? "SMART" : "CLASSIC", device));

                if (connectSync(getCurrentDevice())) {
                    return true;
                }

                // Stops trying further devices when the user disconnected or the thread was
                // interrupted. Any exception ends the loop with false.
                if (disconnectByUser || Thread.currentThread().isInterrupted())
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Begin seeking a Bluetooth Classic or Bluetooth LE connection to KDC device.  For example: <code>Connect(bluetoothDevice)</code>
     *
     * @param dev Bluetooth device instance
     * @return Connection success
     */
    public boolean Connect(KDCDevice<? extends BluetoothDevice> dev) {
        if (dev == null) return false;
        else return Connect(dev.GetDevice());
    }

    /**
     * Begin seeking a Bluetooth Classic or Bluetooth LE connection to KDC device. For example: <code>Connect(bluetoothDevice)</code>
     *
     * @param btDevice Bluetooth device instance
     * @return Connection success
     */
    public boolean Connect(BluetoothDevice btDevice) {

        KDCDevice kdcDevice = null;
        // The current device is read before Disconnect() so the 1.5 s pause applies only when a
        // Bluetooth link was actually up. The pause also runs when btDevice is null, because that
        // check comes after it.
        if (connection != null && connection.isConnected()) {
            kdcDevice = getCurrentDevice();
        }

        Disconnect();

        if (kdcDevice != null && kdcDevice.GetType().equals("BLUETOOTH")) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        if (btDevice == null) return false;

        boolean isSmart;
        isSmart = btDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL || btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE;

        synchronized (this) {
            disconnectByUser = false;

            KDCDevice<BluetoothDevice> device = new KDCDevice<>("BLUETOOTH", isSmart ? "SMART" : "CLASSIC", btDevice);
            setCurrentDevice(device);
            selectConnectionMode(device);

            // Returns only whether the connect attempt started; the outcome arrives later through
            // the connection listeners.
            return connection != null && connection.connect(getCurrentDevice());
        }
    }

    /**
     * Check if USB device has a permission or not.
     *
     * @param dev KDC Device implemented object containing information of KDC USB Device
     * @return Permission is granted or not
     */
    private boolean hasUsbPermission(KDCDevice dev) {
        Context context = wrContext.get();
        UsbDevice usbDevice = null;

        try {
            // A non-USB device fails the cast and ends up reported as having no permission.
            usbDevice = (UsbDevice) dev.GetDevice();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        if (context != null && usbDevice != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null)
                return usbManager.hasPermission(usbDevice);
        }
        return false;
    }

    void handleUsbStatusChanged(boolean attached) {
        // A running UsbActionThread is interrupted before the new one starts; it is not joined and
        // may still be finishing.
        if (usbActionThread != null && usbActionThread.isAlive()) {
            usbActionThread.interrupt();
        }

        usbActionThread = new UsbActionThread(this, attached);
        usbActionThread.start();
    }

    /**
     * Begin seeking a USB, Bluetooth Classic or Bluetooth LE connection to KDC device.  For example: <code>ConnectEx()</code>
     * Iterate attached USB devices, then paired Bluetooth devices, and stops if the connection is established with the first KDC device
     *
     * @return Connection success
     */
    public boolean ConnectEx() {
        // USB devices are tried before bonded Bluetooth. The first USB device without permission
        // ends the whole search, so no Bluetooth device is tried. The error is reported on the
        // calling thread, unlike onError(), which posts to the main thread.
        for (KDCDevice<?> device : GetAvailableDeviceListEx("AttachedUsbDevice")) {
            if (!hasUsbPermission(device)) {
                if (kdcErrorListener != null) {
                    kdcErrorListener.ErrorReceived(device, 62464);
                }
                return false;
            }

            if (connectSync(device))
                return true;

            if (disconnectByUser || Thread.currentThread().isInterrupted())
                return false;
        }

        try {
            // SecurityException from the Bluetooth side is swallowed and the method returns false.
            for (KDCDevice<?> device : GetAvailableDeviceListEx("BondedBluetooth")) {
                if (connectSync(device))
                    return true;

                if (disconnectByUser || Thread.currentThread().isInterrupted())
                    break;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Begin seeking a Bluetooth Classic, Bluetooth LE or USB connection to KDC device.  For example: <code>ConnectEx(connInfo)</code>
     *
     * @param dev KDCDevice implemented object
     * @return Connection success
     */
    public boolean ConnectEx(KDCDevice<?> dev) {
        KDCDevice<?> kdcDevice = null;

        if (connection != null && connection.isConnected()) {
            kdcDevice = getCurrentDevice();
        }

        Disconnect();

        if (kdcDevice != null && kdcDevice.GetType().equals("BLUETOOTH")) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        if (dev == null)
            return false;

        synchronized (this) {
            disconnectByUser = false;
        }

        // Only USBDEVICE subtypes need the permission check; other devices go straight to
        // connecting.
        if (dev.GetSubType().equals("USBDEVICE") && !hasUsbPermission(dev)) {
            if (kdcErrorListener != null) {
                kdcErrorListener.ErrorReceived(dev, 62464);
            }
            return false;
        }

        synchronized (this) {
            // selectConnectionMode() runs under the monitor, so the chosen connection cannot be
            // replaced before connect() is called on it.
            selectConnectionMode(dev);
            setCurrentDevice(dev);

            return connection != null && connection.connect(dev);
        }
    }

    /**
     * Begin Listening on the currently selected ConnectionMode method for connection requests from the KDC Device.
     */
    public void Listen() {

        Disconnect();

        // With auto connection mode, listening switches to Bluetooth Classic unless EZVSP is
        // selected.
        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE) && GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
            SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
        }

        synchronized (this) {
            // An empty KDCDevice stands as the current device until a remote device connects.
            setCurrentDevice(new KDCDevice());
            disconnectByUser = false;

            if (connection != null) {
                connection.start();
            }
        }
    }
}
