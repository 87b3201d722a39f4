/*
 * KDCReader is the app-facing object for a Bluetooth or USB scanner. Each constructor builds the
 * same set of helpers: a settings manager with auto-connection and BLE-reconnection enabled, a
 * connection agent, a single-thread executor, a tone generator, a sound pool and a UHF data map.
 * All constructors except the default one then pass their listeners to initialize, which picks one
 * of three paths: start an existing connection, connect or else listen, or connect synchronously
 * to a given device. Received items reach the app through small Thread subclasses. Each holds the
 * reader weakly, calls the matching listener if one is set, and then marks the event as fired.
 * Static helpers list bonded devices by name prefix and turn delimiter enums into strings.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The class implements the observer's connection-state, scan and error interfaces and the agent
 * listener interface, so the connection layer calls back into this object for each of those
 * events.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {

    /**
     * Event threads; each delivers one received item to its listener and then marks the event as fired.
     */
    private static class KPOSDataThread extends Thread {
        /**
         * Holding the reader weakly means a queued delivery does not keep the reader alive. If the
         * reader has been collected before run starts, nothing is delivered and eventFired is not
         * touched.
         */
        private WeakReference<KDCReader> wrReader;
        private KPOSData posData;

        KPOSDataThread(KDCReader reader, KPOSData posData) {
            wrReader = new WeakReference<>(reader);
            this.posData = posData;
        }

        @Override
        public void run() {
            // Getting the referent once into a local keeps it strongly reachable for the rest of
            // run, so it cannot vanish between the checks below.
            KDCReader reader = wrReader.get();
            if (reader == null)
                return;

            // The listener field is read when the thread runs, not when it is built, so a listener
            // swapped in after construction receives the item. A null listener only skips the
            // callback.
            if (reader.posDataReceivedListener != null)
                reader.posDataReceivedListener.POSDataReceived(posData);

            // This runs after the callback returns, and it runs even when no listener was set, so
            // eventFired only means the delivery attempt finished, not that anyone consumed the
            // item.
            reader.setEventFired(true);
        }
    }

    /**
     * DataThread follows the same weak-reference, deliver, then mark-fired sequence as
     * KPOSDataThread, but for general KDCData sent to dataReceivedListener.
     */
    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        DataThread(KDCReader reader, KDCData kdcData) {
            wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null)
                return;

            if (reader.dataReceivedListener != null)
                reader.dataReceivedListener.DataReceived(kdcData);

            reader.setEventFired(true);
        }
    }

    /**
     * GPSDataThread has the same shape and targets gpsDataReceivedListener.
     */
    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        GPSDataThread(KDCReader reader, KDCData kdcData) {
            wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null)
                return;

            if (reader.gpsDataReceivedListener != null)
                reader.gpsDataReceivedListener.GPSDataReceived(kdcData);

            reader.setEventFired(true);
        }
    }

    /**
     * MSRDataThread has the same shape and targets msrDataReceivedListener.
     */
    private static class MSRDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        MSRDataThread(KDCReader reader, KDCData kdcData) {
            wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null)
                return;

            if (reader.msrDataReceivedListener != null)
                reader.msrDataReceivedListener.MSRDataReceived(kdcData);

            reader.setEventFired(true);
        }
    }

    /**
     * NFCDataThread has the same shape and targets nfcDataReceivedListener.
     */
    private static class NFCDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        NFCDataThread(KDCReader reader, KDCData kdcData) {
            wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null)
                return;

            if (reader.nfcDataReceivedListener != null)
                reader.nfcDataReceivedListener.NFCDataReceived(kdcData);

            reader.setEventFired(true);
        }
    }

    /**
     * The barcode variant differs in two ways: it resets the software-trigger flag, and it may
     * also notify the GPS listener.
     */
    private static class BarcodeDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        BarcodeDataThread(KDCReader reader, KDCData kdcData) {
            wrReader = new WeakReference<>(reader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null)
                return;

            // The flag is cleared before the listener runs, so code inside the callback already
            // sees the trigger as finished once barcode data has arrived.
            reader.bIsSoftwareTrigger = false;

            if (reader.barcodeDataReceivedListener != null)
                reader.barcodeDataReceivedListener.BarcodeDataReceived(kdcData);

            // barcode data carrying GPS data is also reported to the GPS listener
            if (kdcData._gpsData != null && reader.gpsDataReceivedListener != null)
                reader.gpsDataReceivedListener.GPSDataReceived(kdcData);

            // The event is marked fired only after both the barcode callback and any GPS callback
            // have returned.
            reader.setEventFired(true);
        }
    }

    private static final String TAG = "KDCReader";

    /** for UHF RFID version checking */
    private static final String UHF_MODULE_VERSION_PREFIX = "1.";
    /** for UHF module 0.5 firmware checking */
    private static final String UHF_MODULE_05_FIRMWARE_PREFIX = "RED4S";
    /**
     * These prefixes are the filter GetAvailableDeviceList applies to bonded device names. The
     * matching is case-sensitive, so "KDC..." and "SKX..." names pass and lowercase names do not.
     */
    private static final String KDC_NAME_PREFIX = "KDC", KDC_NAME_PATTERN = "KDC[0-9|X]+";
    private static final int KDC_NAME_SERIAL_LENGTH = 6;
    private static final String SKX_NAME_PREFIX = "SKX", SKX_NAME_PATTERN = "SKX[0-9|A-Z]+";

    /**
     * This is the library version string returned unchanged by GetKDCReaderVersion.
     */
    private static final String KDCReaderVersion = "3.05.45";

    /**
     * Constants
     */
    private static final String STR_EMPTY = "";
    private static final String UHF_PADDING_STRING = "0";

    /**
     * Members
     */
    private String mManufacturerData;

    private KDCDeviceInfo kdcDeviceInfo;
    private ServiceConnection serviceConn;
    private KDCScanResultListener mScanResultListener;

    /**
     * Final and created by every constructor, so it is never null, even on the default path.
     */
    final private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList;
    final private ToneGenerator toneGenerator;
    final private SoundPool soundPool;
    private int soundId;

    /**
     * Declared volatile, so a write from the app thread is seen by connection callbacks running on
     * other threads without extra locking.
     */
    private volatile boolean disconnectByUser;

    /**
     * initialize sets this to true only from the constructors that take no device.
     */
    private boolean isStartOnly;
    private boolean secureSocket;
    /**
     * Cleared by BarcodeDataThread each time barcode data is delivered.
     */
    private boolean bIsSoftwareTrigger;
    private KDCConnection connection;

    /**
     * The lock and condition pair up: connCond comes from connLock, so any await or signal on it
     * must be done while holding connLock.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();

    /**
     * local, internal threads
     */
    private GetStoredDataSingleThread getStoredDataThread;
    private ConfigThread configThread;
    private UsbActionThread usbActionThread;
    private Thread activateThread;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single-thread executor runs submitted tasks one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService executorService;

    private BarcodeDataThread barcodeThread;
    private DataThread dataThread;
    private GPSDataThread gpsThread;
    private MSRDataThread msrThread;
    private NFCDataThread nfcThread;
    private KPOSDataThread posThread;

    /**
     * callback Events
     */
    private KDCErrorListener kdcErrorListener;
    private KVSPServiceStateListener serviceListener;
    private KDCConnectionListener kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListenerEx2 kdcConnectionListenerEx2;
    private KDCDataReceivedListener dataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;

    private KPOSDataReceivedListener posDataReceivedListener;

    /**
     * KDC data
     */
    private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();
    private byte[] aesKey;
    private boolean isDecryptEnabled;

    /**
     * UHF stuff
     */
    private boolean isUniqueUhfEnabled;
    /**
     * for UHF and Barcode handling
     */
    private int mConnectionState = 0;
    /**
     * Defaults to NONE until it is changed.
     */
    private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
    /**
     * Stays NONE on the default constructor. initialize sets it to BLUETOOTH_CLASSIC.
     */
    private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;

    /**
     * connections, devices, states and infos
     */
    private Vector<KDCConnection> connectionVector = new Vector<>();

    private Vector<KDCDevice> deviceVector = new Vector<>();
    private Vector<Integer> stateVector = new Vector<>();
    private Vector<Bundle> infoVector = new Vector<>();
    private enum ReaderState {IDLE, READY};
    /**
     * The reader starts in IDLE.
     */
    private ReaderState readerState = ReaderState.IDLE;

    private KDCDevice<?> currentDevice;

    // reading-beep
    private int toneType = 92;

    // references
    private WeakReference<Context> wrContext = new WeakReference<>(null);

    private final KDCReaderSettingManager settingManager;

    private KDCUsbBroadcastReceiver mKdcUsbReceiver;
    private KDCConnectionAgent connectionAgent;

    /**
     * Final and created as an empty HashMap by every constructor. HashMap is not synchronized.
     */
    final private Map<String, String> uniqueUhfData;

    /**
     * Volatile because the event threads write it while other threads read it.
     */
    private volatile boolean eventFired;

    private static final int MAX_MANUFACTURER_DATA = 16;
    private static final int SD_FINDING_CUSTOM_KEY_LENGTH = 8;

    /**
     * A static pass-through to LogUtils, so debug categories can be switched before any reader
     * exists.
     */
    public static void EnableDebug(KDCConstants.DebugCategory category, boolean enabled) { LogUtils.enableDebugCategory(category, enabled); }

    public static String GetKDCReaderVersion() { return KDCReaderVersion; }

    private static final int LASER_OPTION_ALL = -53936639;
    private static final int LASER_SYMBOL_ALL = 0X000FFFFF;

    private static final int IMAGER_FIRST_OPTION_ALL = -2146435064;
    private static final int IMAGER_SECOND_OPTON_ALL = 71585379;
    private static final int IMAGER_FIRST_SYMBOL_ALL = 0X01FFFFFF;
    private static final int IMAGER_SECOND_SYMBOL_ALL = 2095103;
    private static final int IMAGER_FIRST_SYMBOL_ALL_FOR_HONEYWELL = 33542143;
    private static final int IMAGER_SECOND_SYMBOL_ALL_FOR_HONEYWELL = 0X000007E5;
    private static final int IMAGER_SECOND_SYMBOL_ALL_EXCEPT_POSTAL = 0X000007FF;

    /**
     * The tone length in milliseconds.
     */
    private static final int READING_BEEP_TONE_DURATION = 150; // 150ms
    /**
     * 100 is ToneGenerator's maximum volume, used for the tone generator built in every
     * constructor.
     */
    private static final int READING_BEEP_TONE_VOLUME = 100;
    private static final String OPTICON_SCAN_ENGINE_INFO_PREFIX = "BD";

    private static final int UHF_HEADER_LENGTH = 5;
    private static final int UHF_MESSAGE_UNIT_LENGTH = 8;

    private static final String UHF_HEADER_MARK = "H";
    private static final int UHF_MASK_MAX_LENGTH = 32;

    /**
     * Each UHF_MIN_ value here pairs with a UHF_MAX_ value below to bound one UHF parameter. For
     * example, session runs from 0 to 3 and the auto-session-control timeout from 1 to 600.
     */
    private static final int UHF_MIN_BEEP_COUNT = 0;
    private static final int UHF_MIN_SESSION_RANGE = 0;
    private static final int UHF_MIN_TIMEOUT = 0;
    private static final int UHF_MIN_SLOT_NUM_RANGE = 0;
    private static final int UHF_MIN_TREXT_RANGE = 0;
    private static final int UHF_MIN_SEL_RANGE = 0;
    private static final int UHF_MIN_DR_RANGE = 0;
    private static final int UHF_MIN_INVENTORY_FLAG_RANGE = 0;
    private static final int UHF_MIN_ACTION_RANGE = 0;
    private static final int UHF_MIN_CYCLE_RANGE = 0;
    private static final int UHF_MIN_READ_TID_ADDRESS = 0;
    private static final int UHF_MIN_READ_TID_LENGTH = 0;
    private static final int UHF_MIN_MASK_LENGTH = 0;
    private static final int UHF_MIN_READING_TIMEOUT = 0;
    private static final int UHF_MIN_AUTO_SESSION_CONTROL_TIMEOUT = 1;
    private static final int UHF_NON_ZERO_DBM_BASE_VALUE = 18;

    private static final int UHF_MAX_BEEP_COUNT = 50;
    private static final int UHF_MAX_SESSION_RANGE = 3;
    private static final int UHF_MAX_TIMEOUT = 255;
    private static final int UHF_MAX_SLOT_NUM_RANGE = 15;
    private static final int UHF_MAX_TREXT_RANGE = 1;
    private static final int UHF_MAX_SEL_RANGE = 3;
    private static final int UHF_MAX_DR_RANGE = 1;
    private static final int UHF_MAX_INVENTORY_FLAG_RANGE = 1;
    private static final int UHF_MAX_ACTION_RANGE = 7;
    private static final int UHF_MAX_CYCLE_RANGE = 3;
    private static final int UHF_MAX_READ_TID_ADDRESS = 31;
    private static final int UHF_MAX_READ_TID_LENGTH = 31;
    private static final int UHF_MAX_MASK_LENGTH = 255;
    private static final int UHF_MAX_READING_TIMEOUT = 65535;
    private static final int UHF_MAX_AUTO_SESSION_CONTROL_TIMEOUT = 600;

    private static final int UHF_MAX_READ_TAG_LENGTH = 128;

    private static final int UHF_MAX_WRITE_TAG_LENGTH = 64;


    private static final int UHF_SELECT_PARAM_SIZE = 7;
    private static final int UHF_QUERY_PARAM_SIZE = 7;

    private static final int UHF_CONTROL_LENGTH = 1;
    private static final int UHF_DATA_UNIT_LENGTH = 2;
    private static final int UHF_PASSWORD_LENGTH = 4;
    /**
     * UHF timeouts are expressed in 100 ms steps, so a value of 10 means 1 second and the maximum
     * of 255 means 25.5 seconds.
     */
    private static final int UHF_TIMEOUT_UNIT = 100; /* timeout in 100ms unit */

    private static final byte NDEF_FORMAT_INDICATOR = 3;
    /**
     * As a signed byte, -2 has the bit pattern 0xFE.
     */
    private static final byte NDEF_TLV_TERMINATOR = -2;

    /**
     * The number of attempts allowed when asking for the serial number.
     */
    private static final int RETRY_NUM_OF_GET_SERIAL_NUMBER = 4;

    /**
     * Constructor for BT Classic.
     *
     * @param device            KDC Bluetooth module device
     * @param dataReceivedListener data received from KDC Bluetooth module
     * @param nfcDataReceivedListener data received from KDC Bluetooth module
     * @param connectionListener   status change between KDCReader and KDC Bluetooth module
     */
    public KDCReader(BluetoothDevice device, KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KDCConnectionListener connectionListener, boolean secureSocket) {
        // This constructor passes the device with isStartOnly false and no POS listener, so
        // initialize takes the connectSync path right away, inside the constructor.
        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
        // wrContext is read here as it stands when the constructor runs.
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());

        executorService = Executors.newSingleThreadExecutor();
        mAvailScannedDeviceList = new ArrayList<>();
        // The tone plays on the music stream, so the media volume setting affects the reading
        // beep.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
        // The SoundPool allows at most one stream at a time, plays on the music stream, and uses
        // source quality 0.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        uniqueUhfData = new HashMap<>();

        // call the shared routine initialize (pass in)Bluetooth/USB variables
        initialize(device, false, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, null, connectionListener, secureSocket);
    }

    /**
     * Constructor for BT Classic; also supports POS experience.
     *
     * @param device            KDC Bluetooth module device
     * @param dataReceivedListener data received from KDC Bluetooth module
     * @param nfcDataReceivedListener data received from KDC Bluetooth module
     * @param posDataReceivedListener data received from KDC Bluetooth module
     * @param connectionListener   status change between KDCReader and KDC Bluetooth module
     */
    public KDCReader(BluetoothDevice device, KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KPOSDataReceivedListener posDataReceivedListener, KDCConnectionListener connectionListener, boolean secureSocket) {
        // Same as the first constructor, but it also stores a POS listener so KPOSDataThread
        // deliveries have a target.
        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());

        executorService = Executors.newSingleThreadExecutor();
        mAvailScannedDeviceList = new ArrayList<>();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        uniqueUhfData = new HashMap<>();

        // call the shared routine initialize (pass in)Bluetooth/USB variables
        initialize(device, false, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, posDataReceivedListener, connectionListener, secureSocket);
    }

    /**
     * Constructor without a device; starts the existing connection or connects/listens.
     *
     * @param dataReceivedListener data received from KDC Bluetooth module
     * @param nfcDataReceivedListener data received from KDC Bluetooth module
     * @param connectionListener   status change between KDCReader and KDC Bluetooth module
     */
    public KDCReader(KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KDCConnectionListener connectionListener, boolean secureSocket) {
        // With no device and isStartOnly true, initialize only calls start on an existing
        // connection. It does not call Connect or Listen.
        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());

        executorService = Executors.newSingleThreadExecutor();
        mAvailScannedDeviceList = new ArrayList<>();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        uniqueUhfData = new HashMap<>();

        // call the shared routine initialize (pass in)Bluetooth/USB variables
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, null, connectionListener, secureSocket);
    }

    /**
     * Constructor without a device; also supports POS experience.
     *
     * @param dataReceivedListener data received from KDC Bluetooth module
     * @param nfcDataReceivedListener data received from KDC Bluetooth module
     * @param posDataReceivedListener data received from KDC Bluetooth module
     * @param connectionListener   status change between KDCReader and KDC Bluetooth module
     */
    public KDCReader(KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KPOSDataReceivedListener posDataReceivedListener, KDCConnectionListener connectionListener, boolean secureSocket) {
        // The no-device start-only path, with a POS listener stored as well.
        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());

        executorService = Executors.newSingleThreadExecutor();
        mAvailScannedDeviceList = new ArrayList<>();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        uniqueUhfData = new HashMap<>();

        // call the shared routine initialize (pass in)Bluetooth/USB variables
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, posDataReceivedListener, connectionListener, secureSocket);
    }

    /**
     * Default constructor
     */
    public KDCReader() {
        // Unlike the other constructors, this one skips initialize. No listeners are stored,
        // isStartOnly and secureSocket stay false, and no connection attempt is made.
        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());

        executorService = Executors.newSingleThreadExecutor();
        mAvailScannedDeviceList = new ArrayList<>();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        uniqueUhfData = new HashMap<>();

        // Installs an empty KDCDevice as the current device.
        setCurrentDevice(new KDCDevice<>());
    }

    /**
     * Looks only at already-bonded devices and runs no discovery. It returns an empty list when
     * there is no Bluetooth adapter or when no names match.
     */
    public static ArrayList<BluetoothDevice> GetAvailableDeviceList() {
        ArrayList<BluetoothDevice> deviceList = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {
                // Devices with a null name are skipped. For example, "KDC200" and "SKX1" are kept,
                // while "kdc200" is dropped because startsWith is case-sensitive.
                if (device != null && device.getName() != null && (device.getName().startsWith(KDC_NAME_PREFIX)|| device.getName().startsWith(SKX_NAME_PREFIX)))
                    deviceList.add(device);
            }
        }
        return deviceList;
    }

    /**
     * A null delimiter, or any value not listed, maps to the empty string, so callers can
     * concatenate the result without a null check.
     */
    public static String GetDataDelimiterString(KDCConstants.DataDelimiter delimiter) {
        if (delimiter != null) {
            switch (delimiter) {
                case TAB:
                    return "\t";
                case SPACE:
                    return " ";
                case COMMA:
                    return ",";
                case SEMICOLON:
                    return ";";
                default:
                    break;
            }
        }
        return STR_EMPTY;
    }

    /**
     * Produces exactly the same mapping as GetDataDelimiterString for every input.
     */
    public static String GetDataDelimiter(KDCConstants.DataDelimiter delimiter) {
        if (delimiter != null) {
            switch (delimiter) {
                case TAB:
                    return "\t";
                case SPACE:
                    return " ";
                case COMMA:
                    return ",";
                case SEMICOLON:
                    return ";";
                default:
                    break;
            }
        }
        return STR_EMPTY;
    }

    /**
     * CRnLF is the only case that yields two characters, "\r\n". Null or unlisted values give the
     * empty string.
     */
    public static String GetRecordDelimiterString(KDCConstants.RecordDelimiter delimiter) {
        if (delimiter != null) {
            switch (delimiter) {
                case LF:
                    return "\n";
                case CR:
                    return "\r";
                case CRnLF:
                    return "\r\n";
                case TAB:
                    return "\t";
                default:
                    break;
            }
        }
        return STR_EMPTY;
    }

    /**
     * Produces the same mapping as GetRecordDelimiterString for every input.
     */
    public static String GetRecordDelimiter(KDCConstants.RecordDelimiter delimiter) {
        if (delimiter != null) {
            switch (delimiter) {
                case LF:
                    return "\n";
                case CR:
                    return "\r";
                case CRnLF:
                    return "\r\n";
                case TAB:
                    return "\t";
                default:
                    break;
            }
        }
        return STR_EMPTY;
    }

    /**
     * This is the routine shared by the listener-taking constructors. It records the flags, picks
     * the current device, sets classic Bluetooth mode, stores the listeners, and then chooses how
     * to connect.
     */
    private void initialize(BluetoothDevice device, boolean isStartOnly, KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KPOSDataReceivedListener posDataReceivedListener, KDCConnectionListener connectionListener, boolean secureSocket) {
        this.isStartOnly = isStartOnly;
        this.secureSocket = secureSocket;

        // A null device becomes an empty KDCDevice. A real device is wrapped with the "BLUETOOTH"
        // and "CLASSIC" tags.
        setCurrentDevice((device == null) ? new KDCDevice<>() : new KDCDevice<>("BLUETOOTH", "CLASSIC", device));
        // The mode is set to BLUETOOTH_CLASSIC even when no device was given.
        SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);

        // The listeners are stored before any connection call below, so events raised while
        // Connect or connectSync run can already reach them.
        this.dataReceivedListener = dataReceivedListener;
        this.gpsDataReceivedListener = gpsDataReceivedListener;
        this.barcodeDataReceivedListener = barcodeDataReceivedListener;
        this.msrDataReceivedListener = msrDataReceivedListener;
        this.nfcDataReceivedListener = nfcDataReceivedListener;
        this.posDataReceivedListener = posDataReceivedListener;
        // Only the basic connection listener is set here. The Ex and Ex2 variants are left as they
        // were.
        this.kdcConnectionListener = connectionListener;

        // Without a device there are two outcomes: start-only mode starts an existing connection
        // if there is one, and otherwise Connect is tried and Listen is the fallback.
        if (device == null) {
            if (isStartOnly) {
                if (connection != null) {
                    connection.start();
                }
            } else if (!Connect()) {
                Listen();
            }
        } else {
            // Connects synchronously to the device just stored by setCurrentDevice above.
            connectSync(getCurrentDevice());
        }
    }

}
