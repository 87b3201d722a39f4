/*
 * Provides a Bluetooth Low Energy transport that scans for devices, connects over GATT and
 * exchanges bytes through a UART-style service, with a TX characteristic for writes and an RX
 * characteristic for incoming data. A connection moves through the GATT callbacks in order:
 * connect, a delayed service discovery, enabling RX notifications with a timed retry, and finally
 * a CCCD write confirmation that marks the link ready. Outgoing commands are split into 20-byte
 * writes, and each write waits for the write callback under a lock and condition that disconnects
 * also signal. A private enum tracks the link, while integer state codes reach the state listener
 * on short-lived threads. GATT callbacks, a dedicated handler thread and the caller's thread all
 * share these fields.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import static pelvatia.kdc.sdk.KDCConstants.DebugCategory.KDC_LE_SMART;
import static pelvatia.kdc.sdk.LogUtils.LOGD;

/**
 * Implements both the connection and scanner roles, so scanning and the single GATT link share one
 * adapter, one handler thread and one set of listeners.
 */
class KDCLeSmartConnection implements KDCConnection, KDCLeSmartScanner {

    private static final String LE_STATE_THREAD_NAME = "LeStateThread";
    private static final String LE_NOTIFY_THREAD_NAME = "LeNotifyThread";
    private static final String TAG = "KDCLeSmartConn";
    //BT Values
    static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID HID_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    //BLE Providers
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Current GATT client, replaced on each connect and set to null by stop, stopInternal and
     * release, which is why callbacks check it for null before use.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Device handed to listeners; set by connect and refreshed from the connected callback, and
     * not cleared by stop, so getDevice may still name it after a disconnect.
     */
    private KDCDevice<BluetoothDevice> connectedDevice;
    private BluetoothAdapter.LeScanCallback mScanByAdapterCallback;
    private ScanCallback mScanByScannerCallback;
    private BluetoothGattCallback mGattCallback;
    /**
     * TX characteristic found during service discovery; writeCommand refuses to write while it is
     * null, and both stop paths clear it.
     */
    private BluetoothGattCharacteristic mTxCharacter;
    //Handle data
    private KDCConnectionObserver.ErrorListener mErrorListener;
    private KDCConnectionObserver.ScanListener mScanListener;
    private KDCConnectionObserver.HandleDataListener mDataListener;
    private KDCConnectionObserver.ConnectionStateListenerEx2 mStateListenerEx2;

    /**
     * Last integer code passed to setState, used only in the transition log.
     */
    private int connectionState;
    /**
     * Milliseconds between the connected callback and the discoverServices call.
     */
    private static final int DISCOVER_SERVICE_DELAY_TIME = 1000;

    /**
     * Held weakly so this connection does not keep the Context alive; once it has been collected,
     * connect does nothing and returns false.
     */
    private WeakReference<Context> mWrContext;

    /**
     * Handler on the notify thread; it runs delayed service discovery, data delivery, notification
     * retry checks and the ready transition, and its queue is cleared on every disconnect.
     */
    private Handler mLeHandler;
    private HandlerThread mLeHandlerThread;

    private static final int PELVATIA_COMPANY_IDENTIFIER = 0x0778;

    /**
     * Each notification attempt schedules a check after 2000 ms; with 30 retries the chain makes
     * 31 checks, so it gives up after about 31 × 2 s = 62 s if the CCCD write is never confirmed.
     */
    private static final int WRITE_DESCRIPTOR_CALLBACK_WAIT_TIME = 2000;
    private static final int WRITE_DESCRIPTOR_CALLBACK_MAX_RETRY = 30;
    /**
     * Remaining notification retries; reset to 30 in onServicesDiscovered and decremented by each
     * delayed check on the handler thread, hence volatile.
     */
    private volatile int mDescriptorRetry;


    /**
     * Pairs a writer waiting for onCharacteristicWrite with the callback that signals it; setState
     * also signals it on disconnect so a blocked write returns without waiting out its timeout.
     */
    private final ReentrantLock mWriteLock = new ReentrantLock();
    private final Condition mWriteCond = mWriteLock.newCondition();
    /**
     * Separate condition used only for the pause between chunks, so a disconnect can cut that
     * pause short.
     */
    private final ReentrantLock mDelayLock = new ReentrantLock();
    private final Condition mDelayCond = mDelayLock.newCondition();

    private static final int WRITE_TIMEOUT = 1000;  //ms
    /**
     * writeCommand multiplies its interval_time by this; an interval of 3 yields a 30 ms pause
     * between chunks.
     */
    private static final int DELAY_IO_MULTIPLY = 10;
    /**
     * Largest chunk per writeCharacteristic call; a 45-byte command goes out as 20, 20 and 5
     * bytes.
     */
    private static final int BLE_MAX_PACKET_SIZE = 20;
    /**
     * Volatile because GATT callbacks, the handler thread and callers all read and write it;
     * CONNECTED means the link is up but notifications are not yet confirmed, READY means they
     * are.
     */
    private volatile LeSmartState leSmartState = LeSmartState.DISCONNECTED;

    /**
     * Whether the adapter supports the LE 2M PHY; queried only on Android O and later, otherwise
     * false, and used to choose the PHY mask in connect and after the CCCD write.
     */
    private boolean mIsPhy2MSupported;

    //error code mapping
    private static final SparseIntArray mappingTable;

    static {
        // Maps GATT status codes to SDK error codes; any status without an entry falls through to
        // 0xF000 in translateErrorCode.
        mappingTable = new SparseIntArray();
        mappingTable.put(0x101, 0xF300);
        mappingTable.put(0x0002, 0xF30A);
        mappingTable.put(0x0003, 0xF30C);
        mappingTable.put(0x0005, 0xF301);
        mappingTable.put(0x0006, 0xF302);
        mappingTable.put(0x000f, 0xF303);
        mappingTable.put(0x0007, 0xF304);
        mappingTable.put(0x000d, 0xF305);
        mappingTable.put(0x008f, 0xF306);
    }

    /**
     * Returns 0xF000 for any status without an entry, and callers treat that as no mapping and
     * substitute their own default; for example status 0x0005 becomes 0xF301, while an unlisted
     * status in onCharacteristicWrite ends up as 0xF30B.
     */
    private static int translateErrorCode(int ble_error) {
        return mappingTable.get(ble_error, 0xF000);
    }

    /**
     * Resolves the adapter, records the listeners, starts the handler thread and builds the
     * callbacks; if BLUETOOTH_SERVICE is unavailable the adapter stays null, and connect and
     * scanning then return false.
     */
    KDCLeSmartConnection(Context wrContext,
                         KDCConnectionObserver.ConnectionStateListenerEx2 stateListener,
                         KDCConnectionObserver.HandleDataListener dataListener,
                         KDCConnectionObserver.ScanListener scanListener,
                         KDCConnectionObserver.ErrorListener errorListener) {
        final BluetoothManager bluetoothManager = (BluetoothManager) wrContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mWrContext = new WeakReference<>(wrContext);

        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // isLe2MPhySupported exists only from API 26, so older systems keep the default false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mBluetoothAdapter != null) {
            mIsPhy2MSupported = mBluetoothAdapter.isLe2MPhySupported();
        }
        LOGD(KDC_LE_SMART, TAG, "Phy2MSupported:" + mIsPhy2MSupported);

        mStateListenerEx2 = stateListener;
        mDataListener = dataListener;
        mScanListener = scanListener;
        mErrorListener = errorListener;
        // The thread starts here, so every instance owns a running thread until release quits it.
        mLeHandlerThread = new HandlerThread(LE_NOTIFY_THREAD_NAME);
        mLeHandlerThread.start();
        mLeHandler = new Handler(mLeHandlerThread.getLooper());

        // Scan callback for the adapter API: walks the raw advertising record as length-prefixed
        // structures to find manufacturer data carrying PELVATIA_COMPANY_IDENTIFIER and uses the
        // bytes after the id as a serial string.
        mScanByAdapterCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                final KDCConnectionObserver.ScanListener listener = mScanListener;
                if (listener != null) {
                    // Devices without a name are not reported at all.
                    if (device.getName() != null) {
                        String serial = null;

                        if (scanRecord != null) {
                            int offset = 0;
                            while (offset < scanRecord.length) {
                                // Each structure starts with one length byte that covers the type
                                // byte plus the data; a zero length ends parsing, and so does a
                                // length that runs past the buffer.
                                int dataLength = scanRecord[offset++] & 0xFF;
                                if (dataLength == 0) break;
                                if (dataLength > scanRecord.length - offset) break;

                                int dataType = scanRecord[offset++] & 0xFF;
                                // Manufacturer data (type 0xFF) needs the type byte and two
                                // company-id bytes, so a length of 3 or more. With length 7, type
                                // 0xFF and id bytes 0x78 0x07, the remaining 7 - 3 = 4 bytes
                                // become the serial.
                                if (dataType == 0xFF && dataLength >= 3) {
                                    // company identifier is little-endian
                                    int companyIdentifier = ((scanRecord[offset] & 0xFF) | ((scanRecord[offset+1] &0xFF) << 8));

                                    if (companyIdentifier == PELVATIA_COMPANY_IDENTIFIER && dataLength > 3) {
                                        byte[] serialData = new byte[dataLength - 3];
                                        System.arraycopy(scanRecord, offset + 2, serialData, 0, serialData.length);
                                        // Bytes are decoded with the platform default charset, and
                                        // the first matching structure wins.
                                        serial = new String(serialData);
                                        break;
                                    }
                                }
                                // offset sits just after the type byte, so skipping dataLength - 1
                                // bytes lands on the next length byte.
                                offset += (dataLength - 1);
                            }
                        }
                        // serial stays null when no matching manufacturer data was found.
                        listener.onDeviceScanned("BLUETOOTH", "SMART", device.getName(), device, serial);
                    }
                }
            }
        };

        // These GATT callbacks drive the connection; delayed or ordered work is posted to
        // mLeHandler rather than done inline.
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                LOGD(KDC_LE_SMART, TAG, "onConnectionStateChange status:" + status + " newState:" + newState);

                // A successful STATE_CONNECTED sets CONNECTED directly, without setState, so
                // listeners hear nothing until setState(3) after notifications are confirmed.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Reuses the KDCDevice passed to connect when there is one, updating only
                        // its BluetoothDevice, so callers keep the same object.
                        if(connectedDevice != null){
                            connectedDevice.setDevice(gatt.getDevice());
                        } else {
                            connectedDevice = new KDCDevice<>("BLUETOOTH", "SMART", gatt.getDevice());
                        }
                        leSmartState = LeSmartState.CONNECTED;
                        if (isLeHandlerAlive()) {
                            // Discovery starts 1000 ms later on the handler thread; a disconnect
                            // before then clears the queue and cancels it.
                            mLeHandler.postDelayed(() -> {
                                if(mBluetoothGatt != null){
                                    // If the request cannot be issued, the link is torn down with
                                    // 0xF307, which reports code 4 because the state is still
                                    // CONNECTED.
                                    if (!mBluetoothGatt.discoverServices()) {
                                        Log.e(TAG, "Discover Service returns false.");
                                        if (mErrorListener != null) {
                                            mErrorListener.onError(connectedDevice, 0xF307);
                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("KEY_ERROR_CODE", 0xF307);
                                        bundle.putString("KEY_ERROR_DESCRIPTION", "BLE discover service failed");
                                        stopInternal(bundle);
                                    }
                                } else {
                                    Log.e(TAG, "BluetoothGatt is null.");
                                }
                            }, DISCOVER_SERVICE_DELAY_TIME);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Closes the client and drops pending delayed work, such as discovery or
                        // notification retry checks, before reporting.
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                        }
                        if (isLeHandlerAlive()) {
                            mLeHandler.removeCallbacksAndMessages(null);
                        }
                        // A drop from an active link reports 4, a disconnect while DISCONNECTING
                        // reports 0, and any other state reports nothing.
                        switch (leSmartState) {
                            case READY:
                            case CONNECTED:
                                setState(4, null);
                                break;
                            case DISCONNECTING:
                                setState(0, null);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Any failing status ends the link; the bundle carries the raw status under
                    // KEY_ERROR_INTERNAL, and a failure while still CONNECTING reports 5 instead
                    // of 4.
                    Log.e(TAG, "status:" + status + " newState:" + newState);
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                    }

                    if (isLeHandlerAlive()) {
                        mLeHandler.removeCallbacksAndMessages(null);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_ERROR_CODE", 0xF300);
                    bundle.putInt("KEY_ERROR_INTERNAL", status);
                    bundle.putString("KEY_ERROR_DESCRIPTION", "BLE connection state error");

                    switch (leSmartState) {
                        case READY:
                        case CONNECTED:
                            setState(4, bundle);
                            break;
                        case DISCONNECTING:
                            setState(0, bundle);
                            break;
                        case CONNECTING:
                            setState(5, bundle);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                gatt.getDevice();
                // 0xF307 is the default failure, kept when the UART service is missing or a
                // failing status has no mapping.
                int result = 0xF307;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService service = null;
                    if (mBluetoothGatt != null) {
                        service = mBluetoothGatt.getService(UART_SERVICE_UUID);
                    }

                    if (service != null) {
                        mTxCharacter = service.getCharacteristic(TX_CHAR_UUID);
                        if (mTxCharacter != null) {
                            // Write-without-response is used for TX; writeCommand still waits for
                            // onCharacteristicWrite before sending the next chunk.
                            mTxCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            result = 0;
                        } else {
                            Log.e(TAG, "TX Characteristic is null.");
                            result = 0xF308;
                        }

                        //setup rx notification
                        if (result == 0) {
                            //enable notification
                            mDescriptorRetry = WRITE_DESCRIPTOR_CALLBACK_MAX_RETRY;
                            // The retry budget is reset just before the first attempt, so each
                            // discovery gets the full 30 retries. A false return means the RX
                            // lookup, setCharacteristicNotification or writeDescriptor failed at
                            // once, and stopInternal then also cancels the check that
                            // enableNotification scheduled.
                            if (!enableNotification()) {
                                result = 0xF30D;
                            }
                        }
                    } else {
                        Log.e(TAG, "UART Service is null.");
                    }
                } else {
                    Log.e(TAG, "onServicesDiscovered get failed. " + status);
                    // Failing statuses use the mapped code when one exists, otherwise 0xF307.
                    int translated = translateErrorCode(status);
                    if(translated != 0xF000){
                        result = translated;
                    }
                }

                // Each failure is reported twice: to the error listener with the code, then to the
                // state listener through stopInternal's bundle.
                if (result != 0) {
                    if (mErrorListener != null) {
                        mErrorListener.onError(connectedDevice, result);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_ERROR_CODE", result);
                    bundle.putInt("KEY_ERROR_INTERNAL", status);
                    bundle.putString("KEY_ERROR_DESCRIPTION", "BLE discover service failed");
                    stopInternal(bundle);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Only RX notifications are delivered; changes on other characteristics are
                // ignored.
                if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
                    LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onCharacteristicChanged.");
                    // The value is read here, before posting, so the task carries the bytes of
                    // this notification; delivery on the single handler thread keeps notifications
                    // in arrival order.
                    final byte[] value = characteristic.getValue();
                    mLeHandler.post(() -> {
                        final KDCConnectionObserver.HandleDataListener listener = mDataListener;
                        if (listener != null) {
                            listener.onHandleReceivedData(value, value.length);
                        }
                    });
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onCharacteristicWrite. " + status);
                // Success wakes the writer waiting in writeCommand so it can send the next chunk.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    try {
                        mWriteLock.lock();
                        mWriteCond.signalAll();
                    } finally {
                        mWriteLock.unlock();
                    }
                } else {
                    Log.e(TAG, "onCharacteristicWrite get failed. " + status);
                    int result = translateErrorCode(status);
                    // Unmapped statuses default to 0xF30B.
                    if(result == 0xF000) result = 0xF30B;
                    if (mErrorListener != null) {
                        mErrorListener.onError(connectedDevice, result);
                    }
                    // Statuses 5 and 15 also tear the link down; other failures are only reported,
                    // and the waiting writer then times out after WRITE_TIMEOUT.
                    if (status == 5 || status == 15) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("KEY_ERROR_CODE", result);
                        bundle.putInt("KEY_ERROR_INTERNAL", status);
                        bundle.putString("KEY_ERROR_DESCRIPTION", "BLE read characteristic failed");
                        stopInternal(bundle);
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // RX reads go to the same data listener as notifications; a failed read is
                // reported, with 0xF309 when its status has no mapping, and does not end the link.
                if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        final byte[] value = characteristic.getValue();
                        mLeHandler.post(() -> {
                            final KDCConnectionObserver.HandleDataListener listener = mDataListener;
                            if (listener != null) {
                                listener.onHandleReceivedData(value, value.length);
                            }
                        });
                    } else {
                        Log.e(TAG, "onCharacteristicRead get failed. " + status);
                        if (mErrorListener != null) {
                            int result = translateErrorCode(status);
                            if(result == 0xF000) result = 0xF309;
                            mErrorListener.onError(connectedDevice, result);
                        }
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onDescriptorWrite. " + status);
                // Only the CCCD write completes setup; clearing the handler queue cancels the
                // pending retry check from enableNotification before the ready step is posted.
                if (CCCD.equals(descriptor.getUuid())) {
                    if (isLeHandlerAlive()) {
                        mLeHandler.removeCallbacksAndMessages(null);
                    }

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // On success the PHY preference and setState(3) run on the handler thread,
                        // moving the state to READY so listeners learn the link is usable.
                        mLeHandler.post(() -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                //allow 2M PHY if supported
                                int maxSpeed = mIsPhy2MSupported ? (BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK) : BluetoothDevice.PHY_LE_1M_MASK;
                                // Offers 2M PHY only when the adapter reports support; onPhyUpdate
                                // just logs the outcome.
                                mBluetoothGatt.setPreferredPhy(maxSpeed, maxSpeed, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                            }

                            setState(3, null);
                        });
                    } else {
                        // A rejected CCCD write ends the link with 0xF30D.
                        if (mErrorListener != null) {
                            mErrorListener.onError(connectedDevice, 0xF30D);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("KEY_ERROR_CODE", 0xF30D);
                        bundle.putInt("KEY_ERROR_INTERNAL", status);
                        bundle.putString("KEY_ERROR_DESCRIPTION", "BLE write CCCD failed");
                        stopInternal(bundle);
                    }
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Descriptor reads, PHY updates and MTU changes are only logged; no state depends
                // on them.
                super.onDescriptorRead(gatt, descriptor, status);
                LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onDescriptorRead. " + status);
            }

            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onPhyUpdate. " + txPhy + " " + rxPhy + " " + status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onMtuChanged. " + mtu + " " + status);
            }
        };
    }

    @Override
    public KDCDevice getDevice() {
        return connectedDevice;
    }

    @Override
    public boolean connect(KDCDevice device) {
        // Uses a direct connection, with isAutoConnect false.
        return connect(device, false);
    }

    @Override
    public boolean connect(KDCDevice device, boolean isAutoConnect) {
        final Context context = mWrContext.get();
        boolean connectingOK = false;
        if (context != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() &&
                device != null && device.GetDevice() != null) {

            try {
                connectedDevice = device;
                BluetoothDevice btDevice = (BluetoothDevice) device.GetDevice();

                LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "KDCDevice SubType: " + device.GetSubType() + " Device Type: " + btDevice.getType());
                // Classic-only devices are rejected and end in the state 5 report below.
                if (btDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    // An existing client is disconnected and closed first, so only one GATT link
                    // is open at a time.
                    if (mBluetoothGatt != null) {
                        if (isConnected()) {
                            leSmartState = LeSmartState.DISCONNECTING;
                        }
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                    }

                    // CONNECTING is set before connectGatt so early callbacks see that state and a
                    // connection failure maps to code 5.
                    setState(2, null);
                    // From API 26 the link is forced onto the LE transport with the chosen PHY
                    // mask; older systems use the three-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int maxSpeed = mIsPhy2MSupported ? (BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK) : BluetoothDevice.PHY_LE_1M_MASK;
                        mBluetoothGatt = btDevice.connectGatt(context, isAutoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE, maxSpeed);
                    } else {
                        mBluetoothGatt = btDevice.connectGatt(context, isAutoConnect, mGattCallback);
                    }
                    connectingOK = (mBluetoothGatt != null);
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            if (!connectingOK || mBluetoothGatt == null) {
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_ERROR_CODE", 0xF200);
                bundle.putString("KEY_ERROR_DESCRIPTION", "BLE connect API failed");
                setState(5, bundle);
            }
        }
        return connectingOK;
    }

    /**
     * Tears down after an internal failure: disconnects and releases the client, cancels every
     * pending handler task, then reports the code that matches the link's state, along with the
     * error bundle. DISCONNECTED produces no report, so calls after the first do not notify again.
     */
    public void stopInternal(Bundle bundle) {
        LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "stopInternal");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        if (isLeHandlerAlive()) {
            mLeHandler.removeCallbacksAndMessages(null);
        }

        switch (leSmartState) {
            case READY:
            case CONNECTED:
                setState(4, bundle);
                break;
            case DISCONNECTING:
                setState(0, bundle);
                break;
            case CONNECTING:
                setState(5, bundle);
                break;
            default:
                break;
        }
        // Clearing TX makes writeCommand return false until a new discovery finds it.
        mTxCharacter = null;
    }

    @Override
    public void stop(boolean isNotifyDisconnected) {
        LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "stop");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        if (isLeHandlerAlive()) {
            mLeHandler.removeCallbacksAndMessages(null);
        }

        switch (leSmartState) {
            case READY:
            case CONNECTED:
                if (isNotifyDisconnected) {
                    setState(0, null);
                } else {
                    setState(4, null);
                }
                break;
            case CONNECTING:
                setState(5, null);
                break;
            default:
                break;
        }
        mTxCharacter = null;
    }

    @Override
    public boolean isConnected() {
        // CONNECTED and READY both count as connected, so writeCommand may start before
        // notifications are confirmed once TX has been found.
        return (leSmartState == LeSmartState.CONNECTED || leSmartState == LeSmartState.READY);
    }

    @Override
    public boolean isConnecting() {
        return (leSmartState == LeSmartState.CONNECTING);
    }

    @Override
    public boolean writeCommand(byte[] command, long interval_time) throws InterruptedException {
        int offset = 0;
        // A 20-byte buffer reused for full chunks; only a final short chunk gets its own array.
        byte[] writableBytes = new byte[KDCLeSmartConnection.BLE_MAX_PACKET_SIZE];
        boolean writeOK = false;

        if (mTxCharacter == null) {
            Log.w(TAG, "TxCharacter is null.");
            return false;
        }

        int remainBytes = command.length;
        try {
            // The lock is held from before writeCharacteristic until await releases it, so
            // onCharacteristicWrite cannot signal before the writer is waiting; it also serializes
            // concurrent callers.
            mWriteLock.lock();

            while (remainBytes > 0 && isConnected()) {
                // Chunk offsets come from command.length - remainBytes: for 45 bytes the chunks
                // start at 0, 20 and 40, and exactly 20 remaining bytes take the full-chunk
                // branch.
                if (remainBytes < KDCLeSmartConnection.BLE_MAX_PACKET_SIZE) {
                    writableBytes = new byte[remainBytes];
                    offset = command.length - remainBytes;
                    System.arraycopy(command, offset, writableBytes, 0, remainBytes);
                    remainBytes = 0;

                } else {
                    offset = command.length - remainBytes;
                    System.arraycopy(command, offset, writableBytes, 0, writableBytes.length);
                    remainBytes -= KDCLeSmartConnection.BLE_MAX_PACKET_SIZE;
                }

                mTxCharacter.setValue(writableBytes);

                if (mBluetoothGatt != null && (writeOK = mBluetoothGatt.writeCharacteristic(mTxCharacter))) {
                    LOGD(KDC_LE_SMART, TAG, "Write data to TX Characteristic is success.");
                } else {
                    LOGD(KDC_LE_SMART, TAG, "Write data to TX Characteristic is failed.");
                    break;
                }

                writeOK = mWriteCond.await(KDCLeSmartConnection.WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
                if (writeOK) {
                    LOGD(KDC_LE_SMART, TAG, "Write Signal Received true");
                    // The pause runs only between chunks, never after the last one, and lasts 10 ×
                    // interval_time ms unless setState signals a disconnect.
                    if (remainBytes > 0 && interval_time > 0) {
                        try {
                            mDelayLock.lock();
                            mDelayCond.await(KDCLeSmartConnection.DELAY_IO_MULTIPLY * interval_time, TimeUnit.MILLISECONDS);
                        } finally {
                            mDelayLock.unlock();
                        }
                    }
                } else {
                    LOGD(KDC_LE_SMART, TAG, "Write Time Limit Reached");
                    break;
                }
            }
        } catch (InterruptedException iex) {
            // Interruption reaches the caller after the finally block releases the lock; other
            // exceptions are printed, and the result then reflects the progress made so far.
            throw iex;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return writeOK && remainBytes == 0;
    }

    @Override
    public void setHandleDataListener(KDCConnectionObserver.HandleDataListener dataListener) {
        mDataListener = dataListener;
    }

    @Override
    public void release() {
        LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "released.");
        stopScan();

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        if (mLeHandler != null) {
            mLeHandler.removeCallbacksAndMessages(null);
        }

        if (mLeHandlerThread != null) {
            mLeHandlerThread.interrupt();
            mLeHandlerThread.quit();
        }
    }

    @Override
    public boolean startScan(KDCConnectionObserver.ScanListener listener, List<String> serviceFilters) {
        mScanListener = listener;
        return startScanByScanner(serviceFilters);
    }

    private boolean startScanByAdapter(){
        boolean ret = false;
        if(mBluetoothAdapter != null) {
            ret = mBluetoothAdapter.startLeScan(mScanByAdapterCallback);
        }
        return ret;
    }

    private boolean startScanByScanner(List<String> serviceFilters) {
        boolean ret = false;
        // The scanner is fetched on each call and any previous scan callback is stopped first, so
        // a new startScan replaces the running scan instead of adding one. Returns false only when
        // the adapter or scanner is unavailable; scan failures arrive later through onScanFailed.
        if(mBluetoothAdapter != null && (mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner()) != null){
            stopScanByScanner();
            mScanByScannerCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    final KDCConnectionObserver.ScanListener listener = mScanListener;
                    if (listener != null) {
                        if (result.getDevice().getName() != null) {
                            String serial = null;
                            if(result.getScanRecord() != null) {
                                // Manufacturer data for the company id, without the id bytes,
                                // becomes the serial, decoded with the default charset.
                                final byte[] serialBytes = result.getScanRecord().getManufacturerSpecificData(PELVATIA_COMPANY_IDENTIFIER);
                                if (serialBytes != null) {
                                    serial = new String(serialBytes);
                                }
                            }
                            listener.onDeviceScanned("BLUETOOTH", "SMART", result.getDevice().getName(), result.getDevice(), serial);
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batched results are handled like single ones; the listener is re-read per
                    // result, so stopScan during the loop stops further reports.
                    for (ScanResult result : results) {
                        final KDCConnectionObserver.ScanListener listener = mScanListener;
                        if (listener != null) {
                            if (result.getDevice().getName() != null) {
                                String serial = null;
                                if(result.getScanRecord() != null) {
                                    final byte[] serialBytes = result.getScanRecord().getManufacturerSpecificData(PELVATIA_COMPANY_IDENTIFIER);
                                    if (serialBytes != null) {
                                        serial = new String(serialBytes);
                                    }
                                }
                                listener.onDeviceScanned("BLUETOOTH", "SMART", result.getDevice().getName(), result.getDevice(), serial);
                            }
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The listener is read before super is called, and the platform error code is
                    // passed on unchanged.
                    final KDCConnectionObserver.ScanListener listener = mScanListener;
                    super.onScanFailed(errorCode);
                    if (listener != null) {
                        listener.onScanFailed(errorCode);
                    }
                }
            };

            mBluetoothLeScanner.startScan(
                    buildScanFilters(serviceFilters),
                    buildScanSettings(),
                    mScanByScannerCallback);
            ret = true;
        }
        return ret;
    }

    @Override
    public void stopScan() {
        // Clearing the listener first drops results still in flight.
        mScanListener = null;
        stopScanByScanner();
    }

    private void stopScanByAdapter(){
        if(mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mScanByAdapterCallback);
        }
    }

    private void stopScanByScanner(){
        if(mBluetoothLeScanner != null && mScanByScannerCallback != null) {
            mBluetoothLeScanner.stopScan(mScanByScannerCallback);
        }
        // The callback is discarded even when no scanner exists, so a later stop has nothing to
        // do.
        mScanByScannerCallback = null;
    }

    /**
     * Builds one filter per service UUID string with a single reused builder; each setServiceUuid
     * overwrites the previous one, so each filter matches only its own UUID. An empty list yields
     * no filters, a null list throws NullPointerException, and a malformed UUID string throws from
     * ParcelUuid.fromString.
     */
    private List<ScanFilter> buildScanFilters(List<String> serviceFilters) {

        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = null;

        builder = new ScanFilter.Builder();
        for (String serviceUuid : serviceFilters) {
            builder.setServiceUuid(ParcelUuid.fromString(serviceUuid));
            scanFilters.add(builder.build());
        }

        return scanFilters;
    }

    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Balanced mode trades scan latency against power use.
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        return builder.build();
    }

    /**
     * Internal link state; DISCONNECTING is entered only in connect, when an active link is being
     * replaced.
     */
    private enum LeSmartState {
        DISCONNECTED, CONNECTING, CONNECTED, READY, DISCONNECTING
    }

    /**
     * Turns on RX notifications by enabling them locally and writing ENABLE_NOTIFICATION_VALUE to
     * the CCCD, then schedules a check 2000 ms later, which onDescriptorWrite cancels on
     * confirmation. Returns false only when the service or RX characteristic is missing or one of
     * the two calls fails.
     */
    private boolean enableNotification() {
        BluetoothGattService uartService = null;
        if (mBluetoothGatt != null) {
            uartService = mBluetoothGatt.getService(UART_SERVICE_UUID);
        }

        if (uartService == null) {
            Log.w(TAG, "uart service is null");
            return false;
        }

        BluetoothGattCharacteristic rxChar = uartService.getCharacteristic(RX_CHAR_UUID);
        if (rxChar == null) {
            Log.w(TAG, "rx characteristic is null");
            return false;
        }

        boolean result = true;
        int bondState = BluetoothDevice.BOND_NONE;
        BluetoothDevice device = (connectedDevice != null) ? connectedDevice.GetDevice() : null;
        // While the device is bonding, or when no device is known, nothing is written and true is
        // returned; the scheduled check then tries again.
        if (device != null && (bondState = device.getBondState()) != BluetoothDevice.BOND_BONDING) {
            result = (mBluetoothGatt != null) ? mBluetoothGatt.setCharacteristicNotification(rxChar, true) : true;
            LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "setCharacteristicNotification " + result);
            if (result) {
                BluetoothGattDescriptor descriptor = rxChar.getDescriptor(CCCD);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                result = (mBluetoothGatt != null) ? mBluetoothGatt.writeDescriptor(descriptor) : false;
            }
            LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "writeDescriptor " + result);
        } else {
            LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "waiting more time while bonding.");
        }
        LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Bond state is " + bondState);

        // retry until the CCCD write is confirmed or the retry count runs out
        if (isLeHandlerAlive()) {
            // The check treats READY as success and ends the chain. In CONNECTED it calls this
            // method again, which schedules the next check. In any other state, or once the count
            // has reached 0, it reports 0xF30D and tears down.
            mLeHandler.postDelayed(() -> {
                int res = 0xF30D;
                if (mDescriptorRetry > 0) {
                    if (leSmartState == LeSmartState.READY) {
                        res = 0;
                    } else if (leSmartState == LeSmartState.CONNECTED) {
                        res = (enableNotification()) ? 0 : 0xF30D;
                    }
                }
                mDescriptorRetry--;

                if (res != 0) {
                    if (mErrorListener != null) {
                        mErrorListener.onError(connectedDevice, res);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_ERROR_INTERNAL", 0xF30D);
                    bundle.putString("KEY_ERROR_DESCRIPTION", "BLE write CCCD failed");
                    stopInternal(bundle);
                }
            }, WRITE_DESCRIPTOR_CALLBACK_WAIT_TIME);
        }
        return result;
    }

    // state 2: connecting, 3: ready, 0/4/5: disconnected
    private synchronized void setState(int state, Bundle info) {
        // Maps the integer code to the internal state under this object's monitor; a code outside
        // 0, 2, 3, 4 and 5 leaves the internal state unchanged but is still stored and reported.
        LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "setState() " + this.connectionState + " -> " + state);

        switch (state) {
            case 2:
                leSmartState = LeSmartState.CONNECTING;
                break;
            case 3:
                leSmartState = LeSmartState.READY;
                break;
            case 0:
            case 4:
            case 5:
                leSmartState = LeSmartState.DISCONNECTED;

                //awake signal lock for state change
                try {
                    // Disconnect codes wake any waiting writer or inter-chunk pause at once, so
                    // writeCommand sees the change through isConnected instead of waiting out its
                    // timeout.
                    mWriteLock.lock();
                    mWriteCond.signalAll();
                } finally {
                    mWriteLock.unlock();
                }

                try {
                    mDelayLock.lock();
                    mDelayCond.signalAll();
                } finally {
                    mDelayLock.unlock();
                }
                break;
            default:
                break;
        }
        connectionState = state;
        // Each change is reported on a new thread, with the listener, device and bundle captured
        // now, so the caller, often a GATT callback, never blocks on the listener.
        new LeStateThread(LE_STATE_THREAD_NAME, mStateListenerEx2, connectedDevice, state, info).start();
    }

    /**
     * One-shot thread carrying a single state report; a null listener makes it do nothing.
     */
    private static class LeStateThread extends Thread {
        private final int state;
        private final Bundle info;
        private final KDCDevice<BluetoothDevice> device;
        private final KDCConnectionObserver.ConnectionStateListenerEx2 listener;

        LeStateThread(String name, KDCConnectionObserver.ConnectionStateListenerEx2 listener, KDCDevice<BluetoothDevice> device, int state, Bundle info) {
            super(name);
            this.listener = listener;
            this.device = device;
            this.state = state;
            this.info = info;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onConnectionChangedEx(device, state, info);
            }
        }
    }

    private synchronized int getConnectionState() {
        return connectionState;
    }

    /**
     * Guards posts to mLeHandler so nothing is scheduled once release has ended the thread.
     */
    private boolean isLeHandlerAlive(){
        return (mLeHandler != null && mLeHandlerThread != null && mLeHandlerThread.isAlive());
    }

    @Override
    public void setService(String wrapperModuleName, IBinder service) {}
    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) {}
    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        return null;
    }
    @Override
    public void enableSecureSocket(boolean enable) {}
    @Override
    public boolean isSecureSocket() {
        return false;
    }
    @Override
    public boolean isWakeupNeeded() {
        return true;
    }
    @Override
    public void enableConnectionStateListener(boolean enable) {}

    @Override
    public void enableHandleDataListener(boolean enable) {
    }

    @Override
    public void start() {

    }
}
