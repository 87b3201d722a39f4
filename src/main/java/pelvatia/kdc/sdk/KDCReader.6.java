/*
 * Coordinates a reader's link to a scanning device over one of four transports: classic Bluetooth,
 * Bluetooth LE, USB host or a bound Android service. SetConnectionMode builds the transport object
 * and swaps it in through cleanupConnection, which tears down the previous one. StartScan and
 * StopScan drive LE discovery on that object, and the VSP methods start and bind an external
 * service whose binder is handed to the connection once it arrives. Modes and auto features are
 * recorded in a shared setting manager that other methods consult. The Context is held weakly and
 * must be supplied before the LE, USB and service paths can work, and Dispose stops threads, the
 * connection and audio resources and drops every listener.
 */
package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the listener for its own connection objects: the transports are constructed with this
 * instance as observer, so connection, scan and error events flow back here.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2,
        KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener,
        KDCConnectionAgentListener {
    private final ReentrantLock connLock = new ReentrantLock();

    /**
     * Holds devices found during a scan and is cleared at the start of each StartScan call, so
     * results never carry over between scans.
     */
    private final ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList;
    /**
     * The single active transport; replaced only by SetConnectionMode and set to null by
     * cleanupConnection, so callers must expect null before a mode is chosen or after Dispose.
     */
    private KDCConnection connection;
    private KDCConnectionAgent connectionAgent;
    private boolean isStartOnly;
    /**
     * Created fresh in setupVSP before bindService runs, because bindService passes this object to
     * Context.bindService.
     */
    private ServiceConnection serviceConn;
    /**
     * Held weakly so the reader does not keep an Activity or other Context alive; get() may return
     * null, and the LE, USB and service paths treat that as failure.
     */
    private WeakReference<Context> wrContext = new WeakReference<>(null);
    private KVSPServiceStateListener serviceListener;
    private KDCUsbBroadcastReceiver mKdcUsbReceiver;
    /**
     * Starts as NONE; SetConnectionMode changes it only after a new transport object was built.
     */
    private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;
    /**
     * Volatile and also written inside synchronized(this) in Dispose, so other threads see the
     * user-initiated shutdown.
     */
    private volatile boolean disconnectByUser;
    /**
     * Posts to the main thread; Dispose clears its queue and then sets it to null.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared flags for ACTIVATED, AUTO_USB_RECONNECTION and AUTO_CONNECTION_MODE; several methods
     * branch on these, so adding or removing a flag changes their behaviour.
     */
    private final KDCReaderSettingManager settingManager = new KDCReaderSettingManager();

    private UsbActionThread usbActionThread;
    private Thread activateThread;
    private GetStoredDataSingleThread getStoredDataThread;
    private ConfigThread configThread;

    private KDCConnectionListener kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListenerEx2 kdcConnectionListenerEx2;
    private KDCScanResultListener mScanResultListener;

    private final SoundPool soundPool;
    private final ToneGenerator toneGenerator;
    private final ExecutorService executorService;

    private boolean secureSocket;
    private String mManufacturerData;

    public void SetKDCConnectionListenerEx2(KDCConnectionListenerEx2 observer) {
        kdcConnectionListenerEx2 = observer;
    }

    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() { return barcodeDataReceivedListener; }
    public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener listener) {
        barcodeDataReceivedListener = listener;
    }

    private KDCDataReceivedListener dataReceivedListener;
    public KDCDataReceivedListener GetDataReceivedListener() { return dataReceivedListener; }
    public void SetDataReceivedListener(KDCDataReceivedListener listener) {
        dataReceivedListener = listener;
    }

    private KDCMSRDataReceivedListener msrDataReceivedListener;
    public KDCMSRDataReceivedListener GetMSRDataReceivedListener() { return msrDataReceivedListener; }
    public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener listener) {
        msrDataReceivedListener = listener;
    }

    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    public KDCNFCDataReceivedListener GetNFCDataReceivedListener() { return nfcDataReceivedListener; }
    public void SetNFCDataReceivedListener(KDCNFCDataReceivedListener listener) {
        nfcDataReceivedListener = listener;
    }

    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    public KDCGPSDataReceivedListener GetGPSDataReceivedListener() { return gpsDataReceivedListener; }
    public void SetGPSDataReceivedListener(KDCGPSDataReceivedListener listener) {
        gpsDataReceivedListener = listener;
    }

    private KDCErrorListener kdcErrorListener;
    public KDCErrorListener GetKDCErrorListener() { return kdcErrorListener; }
    public void SetKDCErrorListener(KDCErrorListener listener) {
        kdcErrorListener = listener;
    }

    private KPOSDataReceivedListener posDataReceivedListener;
    public KPOSDataReceivedListener GetKPOSDataReceivedListener() { return posDataReceivedListener; }
    public void SetKPOSDataReceivedListener(KPOSDataReceivedListener listener) { posDataReceivedListener = listener; }

    /**
     * Updates the agent as well, so both keep the same Context.
     */
    public void SetContext(Context context) {
        this.wrContext = new WeakReference<>(context);
        if (connectionAgent != null) {
            connectionAgent.setContext(context);
        }
    }

    public boolean IsUsbAutoReconnectEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
    }

    /**
     * Returns 61952 when context is null, otherwise 0. Any existing receiver is unregistered
     * first, so calling this twice with enable true leaves one registration, not two. Disabling
     * unregisters and clears the flag; enabling registers a receiver for USB attach and detach
     * broadcasts.
     */
    public int EnableUsbAutoReconnect(Context context, boolean enable) {
        if (context == null) {
            return 61952;
        }

        if (mKdcUsbReceiver != null) {
            context.unregisterReceiver(mKdcUsbReceiver);
        }
        mKdcUsbReceiver = null;

        if (enable) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mKdcUsbReceiver = new KDCUsbBroadcastReceiver(this);
            context.registerReceiver(mKdcUsbReceiver, intentFilter);
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        }
        return 0;
    }

    /**
     * Returns 0 at once when the mode is unchanged. Otherwise a new transport is built first and
     * swapped in only if that succeeded, so on failure (61952) the old connection and mode stay in
     * place. BLUETOOTH_SMART and USB_HOST need a live Context whose package manager reports the
     * matching hardware feature; NONE or any unlisted mode falls to the default branch and fails.
     */
    public int SetConnectionMode(KDCConstants.ConnectionMode mode) {
        int rtn = 0;
        if (GetConnectionMode() != mode) {
            KDCConnection newConnection = null;
            switch (mode) {
                case BLUETOOTH_CLASSIC:
                    newConnection = new KDCBluetoothConnection(this, null, secureSocket);
                    // The three hardware transports set ACTIVATED, while EZVSP clears it.
                    settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                    break;
                case BLUETOOTH_SMART: {
                    Context context = wrContext.get();
                    if (context != null &&
                            context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        newConnection = new KDCLeSmartConnection(context,
                                this, null, this, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                    } else {
                        rtn = 61952;
                    }
                    break;
                }
                case USB_HOST: {
                    Context context = wrContext.get();
                    if (context != null &&
                            context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                        newConnection = new KDCUsbConnection(context, this, null, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                    } else {
                        rtn = 61952;
                    }
                    break;
                }
                case EZVSP:
                    newConnection = new KDCServiceConnection(this,  null, secureSocket);
                    settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
                    break;
                default:
                    rtn = 61952;
                    break;
            }

            if (rtn == 0) {
                Log.i("KDCReader", "New Connection Mode : " + mode);
                // The old connection is torn down, and listeners told of the disconnection, before
                // the new one is stored.
                cleanupConnection();
                mConnectionMode = mode;
                connection = newConnection;
            }
        }
        return rtn;
    }

  /**
   * Only acts when auto connection mode is on and the current mode is not EZVSP. The device
   * sub-type picks the transport: "SMART" gives Bluetooth LE, "USBDEVICE" gives USB host, and any
   * other value gives classic Bluetooth.
   */
  private void selectConnectionMode(KDCDevice kdcDevice) {
        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE) &&
              GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
          switch (kdcDevice.GetSubType()) {
              default:
                  SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
                  break;
              case "SMART":
                  SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                  break;
              case "USBDEVICE":
                  SetConnectionMode(KDCConstants.ConnectionMode.USB_HOST);
                  break;
          }
        }
    }

    public KDCConstants.ConnectionMode GetConnectionMode() {
        return mConnectionMode;
    }

    public boolean IsAutoConnectionModeEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
    }

    public void EnableAutoConnectionMode(boolean enable) {
        if (enable) {
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        }
    }

    KDCConnection getConnection() { return connection; }

    /**
     * Returns false when no transport exists yet. With auto connection mode on, the reader first
     * switches to Bluetooth LE, which may replace connection; in EZVSP mode that switch is refused
     * with 61952. The scan is only started when the current connection implements the LE scanner
     * interface, and the result is true only when the mode step returned 0 and startScan returned
     * true.
     */
    public boolean StartScan(KDCScanResultListener listener) {
        final KDCConstants.ConnectionMode mode = GetConnectionMode();
        if (connection == null) {
            return false;
        }

        mScanResultListener = listener;
        // No manufacturer filter for this overload; the value from a previous filtered scan is
        // cleared.
        mManufacturerData = null;
        mAvailScannedDeviceList.clear();

        int rtn = 0;
        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (mode != KDCConstants.ConnectionMode.EZVSP) {
                // The mode was read before this call, so later code in this method sees the
                // possibly replaced connection, not the one checked for null above.
                rtn = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
            } else {
                rtn = 61952;
            }
        }

        final ArrayList<String> serviceUUIDs = new ArrayList<>();
        serviceUUIDs.add(KDCLeSmartConnection.UART_SERVICE_UUID.toString());
        serviceUUIDs.add(KDCLeSmartConnection.IMMEDIATE_ALERT_SERVICE_UUID.toString());
        serviceUUIDs.add(KDCLeSmartConnection.DEVICE_INFO_SERVICE_UUID.toString());

        final boolean rtn2 = (connection instanceof KDCLeSmartScanner)?
                ((KDCLeSmartScanner)connection).startScan(this, serviceUUIDs) : false;

        return (rtn == 0) && rtn2;
    }

    /**
     * Same flow as the other overload, but it also requires a non-empty manufacturer string and
     * can add the HID service to the scanned service list.
     */
    public boolean StartScan(KDCScanResultListener listener, String manufacturerData,
                             boolean isScanHIDDevice) {
        final KDCConstants.ConnectionMode mode = GetConnectionMode();
        if (connection == null || (manufacturerData == null || manufacturerData.isEmpty())) {
            return false;
        }

        mScanResultListener = listener;
        // Keeps at most 16 characters: a 20-character value keeps its first 16, and a 10-character
        // value is stored as is.
        mManufacturerData = (manufacturerData.length() > 16) ?
                manufacturerData.substring(0, 16) : manufacturerData;
        mAvailScannedDeviceList.clear();

        int rtn = 0;
        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (mode != KDCConstants.ConnectionMode.EZVSP) {
                rtn = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
            } else {
                rtn = 61952;
            }
        }

        final ArrayList<String> serviceUUIDs = new ArrayList<>();
        serviceUUIDs.add(KDCLeSmartConnection.UART_SERVICE_UUID.toString());
        serviceUUIDs.add(KDCLeSmartConnection.IMMEDIATE_ALERT_SERVICE_UUID.toString());
        serviceUUIDs.add(KDCLeSmartConnection.DEVICE_INFO_SERVICE_UUID.toString());
        if (isScanHIDDevice) {
            serviceUUIDs.add(KDCLeSmartConnection.HID_SERVICE_UUID.toString());
        }

        final boolean rtn2 = (connection instanceof KDCLeSmartScanner)?
                ((KDCLeSmartScanner)connection).startScan(this, serviceUUIDs) : false;

        return (rtn == 0) && rtn2;
    }

    /**
     * Clears the listener and filter before stopping, so results arriving during the stop are not
     * delivered with stale settings.
     */
    public void StopScan() {
        mScanResultListener = null;
        mManufacturerData = null;
        if (connection instanceof KDCLeSmartScanner) {
            ((KDCLeSmartScanner) connection).stopScan();
        }
    }

    /**
     * Returns false with 61440 internally when context is null. On success the reader is switched
     * to EZVSP, and auto connection mode is turned off only if that switch returned 0.
     */
    public boolean SetVSPServiceContext(Context context) {
        int rtn = 0;
        if (context != null) {
            this.wrContext = new WeakReference<>(context);
            if (connectionAgent != null) {
                connectionAgent.setContext(context);
            }
            rtn = SetConnectionMode(KDCConstants.ConnectionMode.EZVSP);
            if (rtn == 0) { EnableAutoConnectionMode(false); }
        } else {
            rtn = 61440;
        }
        return rtn == 0;
    }

    /**
     * Starting variants start the service before binding, binding variants only bind; both go
     * through setupVSP.
     */
    public void StartVSPService(KVSPServiceStateListener listener) {
        setupVSP(null, null, listener, true);
    }

    public void StartVSPService(String action, String pkg, KVSPServiceStateListener listener) {
        setupVSP(action, pkg, listener, true);
    }

    public void BindVSPService(KVSPServiceStateListener listener) {
        setupVSP(null, null, listener, false);
    }

    public void BindVSPService(String pkg, KVSPServiceStateListener listener) {
        setupVSP(null, pkg, listener, false);
    }

    /**
     * When the connection is not a service connection, the listener is told CONNECTED at once and
     * nothing is bound. Otherwise a ServiceConnection is built whose callbacks feed the binder
     * into the connection and report state.
     */
    private void setupVSP(String action, String pkg, KVSPServiceStateListener listener,
                          boolean start) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "setupVSP: " + action + " "
                + start);
        serviceListener = listener;
        if (!(connection instanceof KDCServiceConnection)) {
            notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
            return;
        }

        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader",
                        "onServiceDisconnected");
                // Detaches the binder so the connection does not keep using a service that has
                // gone away.
                if (connection != null) { connection.setService(null, null); }
                notifyServiceState(KVSPServiceInfo.KVSPState.DISCONNECTED);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader",
                        "onServiceConnected");
                // A null binder leaves the state unchanged and reports nothing.
                if (service != null) {
                    connection.setService(null, service);
                    // Connects only when not already connected: to the current device when one
                    // with an underlying device is known, otherwise either just starts the
                    // connection (isStartOnly) or tries Connect and falls back to Listen if that
                    // fails. CONNECTED is reported afterwards in every non-null case.
                    if (!connection.isConnected()) {
                        KDCDevice kdcDevice = getCurrentDevice();
                        if (kdcDevice != null && kdcDevice.GetDevice() != null) {
                            connectSync(getCurrentDevice());
                        } else {
                            if (isStartOnly) {
                                connection.start();
                            } else {
                                if (!Connect()) {
                                    Listen();
                                }
                            }
                        }
                    }
                    notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
                }
            }
        };
        // Start precedes bind so a started service is requested before binding attaches to it.
        if (start) { startService(action); }
        bindService(pkg);
    }

    /**
     * Order matters: the service is unbound and detached, scanning stopped, then the connection
     * stopped and released before the field is cleared. The config thread is interrupted and
     * listeners notified of the disconnection even when no connection existed.
     */
    private void cleanupConnection() {
        if (connection != null) {
            unBindService();
            connection.setService(null, null);
            if (connection instanceof KDCLeSmartScanner) {
                ((KDCLeSmartScanner) connection).stopScan();
            }
            connection.stop(true);
            connection.release();
        }
        connection = null;
        if (configThread != null) {
            configThread.interrupt();
        }
        long startTime = System.currentTimeMillis();
        // Logs the current hold count of connLock and the time notifyDisconnection takes, for lock
        // diagnostics.
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:"+ connLock.getHoldCount());
        notifyDisconnection();
        long endTime = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all "+ (endTime - startTime) + "ms");
    }

    /**
     * Marks the disconnect as user-initiated first, so events triggered by the teardown below can
     * see it.
     */
    public void Dispose() {
        Context context = wrContext.get();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Dispose");
        synchronized (this) {
            disconnectByUser = true;
        }
        if (context != null && mKdcUsbReceiver != null) {
            context.unregisterReceiver(mKdcUsbReceiver);
        }

        if (usbActionThread != null && usbActionThread.isAlive()) {
            usbActionThread.interrupt();
        }

        if (activateThread != null && activateThread.isAlive()) {
            activateThread.interrupt();
        }

        // cancel is called even when the thread has finished, in addition to interrupting a live
        // one.
        if (getStoredDataThread != null) {
            if (getStoredDataThread.isAlive()) {
                getStoredDataThread.interrupt();
            }
            getStoredDataThread.cancel();
        }

        // The connection is torn down before the agent, audio and executor are released.
        cleanupConnection();
        if (connectionAgent != null) { connectionAgent.dispose(); }
        if (toneGenerator != null) { toneGenerator.release(); }
        if (soundPool != null) { soundPool.release(); }
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
        // Pending main-thread callbacks are removed before the handler is dropped; after this
        // mainHandler is null, and every listener below is cleared so no callbacks reach the
        // caller.
        if (mainHandler != null) { mainHandler.removeCallbacksAndMessages(null); }

        mainHandler = null;
        serviceConn = null;
        serviceListener = null;
        kdcConnectionListener = null;
        kdcConnectionListenerEx = null;
        kdcConnectionListenerEx2 = null;
        barcodeDataReceivedListener = null;
        dataReceivedListener = null;
        msrDataReceivedListener = null;
        nfcDataReceivedListener = null;
        gpsDataReceivedListener = null;
        posDataReceivedListener = null;
    }

    /**
     * Only acts for a service connection. DISCONNECTED serves as the "nothing to report" marker,
     * so success is not notified here; it comes later from onServiceConnected.
     */
    private void startService(String action) {
        Context context = wrContext.get();
        KVSPServiceInfo.KVSPState state = KVSPServiceInfo.KVSPState.DISCONNECTED;

        if (connection instanceof KDCServiceConnection) {
            if (context != null) {
                Intent intent = new Intent();
                if (action != null) {
                    intent.setAction(action);
                } else {
                    // Used when the caller gives no action.
                    intent.setAction("intent.action.pelvatia.kdc.ezvsp.START");
                }

                // Exactly one matching service is accepted; several matches count as a security problem.
                final List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(intent, 0);
                if (intentServices != null) {
                    if (intentServices.isEmpty()) {
                        state = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                    } else if (intentServices.size() > 1) {
                        state = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                    } else {
                        // The resolved package and class are set explicitly, so startService
                        // targets that single matched service.
                        intent.setComponent(new ComponentName(
                                intentServices.get(0).serviceInfo.packageName,
                                intentServices.get(0).serviceInfo.name));
                        try {
                            context.startService(intent);
                        } catch (SecurityException | IllegalArgumentException ignored) {
                            ignored.printStackTrace();
                            state = KVSPServiceInfo.KVSPState.START_SERVICE_FAILED;
                        }
                    }
                } else {
                    // A null query result and a missing Context are both reported as NULL_POINTER.
                    state = KVSPServiceInfo.KVSPState.NULL_POINTER;
                }
            } else {
                state = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }

            if (state != KVSPServiceInfo.KVSPState.DISCONNECTED) {
                notifyServiceState(state);
            }
        }
    }

    /**
     * The default bind action is always used, and a non-null argument restricts the intent to
     * that package. Only failures are notified here.
     */
    private void bindService(String action ) {
        Context context = wrContext.get();
        KVSPServiceInfo.KVSPState state = KVSPServiceInfo.KVSPState.DISCONNECTED;

        if (connection instanceof KDCServiceConnection) {
            if (context != null) {
                Intent intent = new Intent();
                intent.setAction("intent.action.pelvatia.kdc.ezvsp.BIND");
                if( action != null ) {
                    intent.setPackage(action);
                }

                final List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(intent, 0);
                if(intentServices != null ){
                    if(intentServices.isEmpty()){
                        state = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                    }else if(intentServices.size() > 1){
                        state = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                    }else{
                        intent.setComponent(new ComponentName(
                                intentServices.get(0).serviceInfo.packageName,
                                intentServices.get(0).serviceInfo.name));

                        try {
                            // A false return from bindService and a thrown SecurityException or
                            // IllegalArgumentException are both reported as BIND_SERVICE_FAILED.
                            if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
                                state = KVSPServiceInfo.KVSPState.BIND_SERVICE_FAILED;
                            }
                        } catch( SecurityException | IllegalArgumentException ignored ){
                            ignored.printStackTrace();
                            state = KVSPServiceInfo.KVSPState.BIND_SERVICE_FAILED;
                        }
                    }
                } else {
                    // A null query result is reported the same way as a missing Context.
                    state = KVSPServiceInfo.KVSPState.NULL_POINTER;
                }
            }else{
                state = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }

            if (state != KVSPServiceInfo.KVSPState.DISCONNECTED) {
                notifyServiceState(state);
            }
        }
    }
}
