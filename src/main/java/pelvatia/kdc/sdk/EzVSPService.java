/*
 * Bound Android service that owns one Bluetooth connection and shares it with client processes
 * over binder. Client calls arrive through mBinder and are forwarded to the connection, and each
 * call falls back to a default result when there is no connection. Connection events and received
 * bytes arrive through the two listener methods. They are queued onto a dedicated HandlerThread
 * and broadcast from there to every registered IEzVSPCallback. Received bytes go into one shared
 * buffer, and the reading thread blocks on availReadCond until the callback thread has delivered
 * them, so the buffer is not refilled during a broadcast.
 */
package pelvatia.kdc.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import pelvatia.kdc.sdk.KDCConstants.DebugCategory;

public class EzVSPService extends Service implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.HandleDataListener {
    private static final String TAG = "EzVSPService";
    /**
     * Guards the shared buffer. The data thread holds it while copying, and the callback thread
     * holds it while delivering, so the two never touch buffer at the same time.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Message codes for cbHandler. In both cases arg1 carries the value: the new state for a
     * connection change, or the byte count for received data.
     */
    private static final int CODE_CONNECTION_CHANGE = 0;
    private static final int CODE_RECEIVE_DATA = 1;
    /**
     * Largest count onHandleReceivedData accepts; a larger count makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    private static final int DEFAULT_BUFFER_SIZE = 3072;

    private final Condition availReadCond = lock.newCondition();

    /**
     * RemoteCallbackList drops callbacks whose process dies, and its broadcasts must be bracketed
     * by beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<IEzVSPCallback> callbacks = new RemoteCallbackList<IEzVSPCallback>();

    private KDCConnection connection = null;

    private KDCDeviceInfo deviceInfo;

    private HandlerThread cbHandlerThread = null;
    private Handler cbHandler = null;

    /**
     * A single reused array that is passed by reference in each CODE_RECEIVE_DATA message, which
     * is why the sender waits for delivery before returning.
     */
    private byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

    @Override
    public void onRebind(Intent intent) {
        LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "onRebind.");
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "onBind.");
        // The binder is returned only for a non-null intent; a null intent returns null, so no
        // interface is handed out.
        if (intent != null) {
            LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "action: "+intent.getAction());
            return mBinder;
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "onUnbind.");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "onStartCommand.");
        if (intent !=  null) {
            LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "action: "+intent.getAction());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "Service is onCreate.");
        connection = new KDCBluetoothConnection(this, this, false);

        // Client callbacks run on their own thread because each Proxy call is a synchronous binder
        // transaction that can block.
        cbHandlerThread = new HandlerThread("EZVSPCallback");
        cbHandlerThread.start();

        cbHandler = new Handler(cbHandlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                int arg;
                // Takes a snapshot count of clients. Both switch cases fall through to
                // finishBroadcast, so every beginBroadcast is paired with it.
                int n = callbacks.beginBroadcast();

                switch (msg.what) {
                    case CODE_CONNECTION_CHANGE:
                        KDCDevice device = (KDCDevice) msg.obj;
                        arg = msg.arg1;
                        for (int i = 0; i < n; ++i) {
                            try {
                                callbacks.getBroadcastItem(i).onConnectionChangedEx(device, arg);
                            } catch(RemoteException e) {
                                e.printStackTrace();
                                callbacks.unregister(callbacks.getBroadcastItem(i));
                            }
                        }
                        LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "HandlerConnectionChange clients count is " + n);
                        break;
                    case CODE_RECEIVE_DATA:
                        // Taking the lock here succeeds only once the sender's await has released
                        // it, and the buffer then stays fixed for the whole broadcast.
                        lock.lock();
                        try {
                            byte[] byteArray = (byte[]) msg.obj;
                            arg = msg.arg1;

                            if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_EZVSP)) {
                                for (int i = 0; i < arg; ++i) {
                                    Log.d(TAG, String.format(Locale.US, "HandlerReceiveData : [%d][%d:0x%x]", i, byteArray[i], byteArray[i]));
                                }
                            }

                            LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "HandlerReceiveData clients count is " + n);

                            for (int i = 0; i < n; ++i) {
                                try {
                                    callbacks.getBroadcastItem(i).onHandleReceivedData(byteArray, arg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    callbacks.unregister(callbacks.getBroadcastItem(i));
                                }
                            }
                            // Wakes the thread waiting in onHandleReceivedData, only after every
                            // client has had the bytes.
                            availReadCond.signalAll();
                        } finally {
                            lock.unlock();
                        }
                        break;
                }
                callbacks.finishBroadcast();
            }
        };

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "Service is onDestory.");
        // Nulling the connection after stop makes later binder calls return their fallback values
        // instead of reaching a stopped connection.
        if (connection != null) {
            connection.stop(false);
            connection = null;
        }

        if (cbHandler != null) {
            // Drops queued events. Data that was never delivered will never signal its waiting
            // sender.
            cbHandler.removeCallbacksAndMessages(null);
        }

        if (cbHandlerThread != null) {
            cbHandlerThread.interrupt();
            cbHandlerThread.quit();
        }

        // Releases any thread still awaiting in onHandleReceivedData whose message was just
        // removed or can no longer run.
        lock.lock();
        try {
            availReadCond.signalAll();
        } finally {
            lock.unlock();
        }

        super.onDestroy();
    }

    /**
     * Returns true only when pkgName is one of the packages the package manager lists for uid; a
     * null name returns false.
     */
    private boolean isValidPackage(String pkgName, int uid) {
        String[] packageNames;
        if (pkgName == null)
            return false;

        packageNames = getPackageManager().getPackagesForUid(uid);
        for (int i = 0; i < packageNames.length; ++i) {
            if (packageNames[i].equals(pkgName))
                return true;
        }

        return false;
    }

    @Override
    public void onConnectionChangedEx(KDCDevice device, int state, Bundle extraData) {
        // State travels in arg1 and the device in obj; extraData is not passed on to clients.
        Message msg = cbHandler.obtainMessage(CODE_CONNECTION_CHANGE, state, 0, device);
        cbHandler.sendMessage(msg);
    }

    @Override
    public void onHandleReceivedData(byte[] byteArray, int arg) {
        if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_EZVSP)) {
            for (int i = 0; i < arg; ++i) {
                Log.d(TAG, String.format(Locale.US, "[BT] HandleReceivedData: [%d][%d:0x%x]", i, byteArray[i], byteArray[i]));
            }
        }

        // Counts of zero or less skip the copy and the broadcast entirely. For example, a count of
        // 10 copies bytes 0..9 into buffer and sends a message with arg1 = 10. The thread then
        // waits until the handler has broadcast those 10 bytes and called signalAll.
        if (arg > 0) {
            // copy data to the receive buffer and wait until the callback thread has delivered it
            lock.lock();
            try {
                System.arraycopy(byteArray, 0, buffer, 0, arg);
                Message msg = cbHandler.obtainMessage(CODE_RECEIVE_DATA, arg, 0, buffer);
                // The thread waits only when the message was queued. sendMessage returns false
                // once the looper has quit, and waiting then would never be signalled.
                if (cbHandler.sendMessage(msg)) {
                    // await releases the lock, so the handler can acquire it, deliver the bytes
                    // and signal.
                    availReadCond.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    private final IEzVSPService.Stub mBinder = new IEzVSPService.Stub() {

        @Override
        public KDCDevice getDevice() throws RemoteException {
            return connection != null ? connection.getDevice() : null;
        }

        @Override
        public boolean registerCallback(String pkgName, IEzVSPCallback cb) throws RemoteException {
            if (cb != null) {
                return callbacks.register(cb);
            }
            return false;
        }

        @Override
        public boolean unregisterCallback(IEzVSPCallback cb) throws RemoteException {
            if (cb != null) {
                return callbacks.unregister(cb);
            }
            return false;
        }

        @Override
        public void start() throws RemoteException {
            if (connection != null) {
                connection.start();
            }
        }

        @Override
        public void stop(boolean bForced) throws RemoteException {
            if (connection != null) {
                connection.stop(bForced);
            }
        }

        @Override
        public boolean connect(KDCDevice device) throws RemoteException {
            return connection != null ? connection.connect(device) : false;
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return connection != null ? connection.isConnected() : false;
        }

        @Override
        public boolean isConnecting() throws RemoteException {
            return connection != null ? connection.isConnecting() : false;
        }

        @Override
        public boolean writeCommand(byte[] command, long delay) throws RemoteException {
            // Stays false when there is no connection or when the write throws IOException or
            // InterruptedException.
            boolean status = false;
            LogUtils.LOGD(DebugCategory.KDC_EZVSP, TAG, "writeCommand withDelay:" + delay);
            try {
                if (connection != null) {
                    status = connection.writeCommand(command, delay);
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        public boolean isSecureSocket() throws RemoteException {
            return connection != null ? connection.isSecureSocket() : false;
        }

        @Override
        public void enableSecureSocket(boolean bSecure) throws RemoteException {
            if (connection != null) {
                connection.enableSecureSocket(bSecure);
            }
        }

        @Override
        public boolean isWakeupNeeded() throws RemoteException {
            return connection != null ? connection.isWakeupNeeded() : false;
        }

        @Override
        public synchronized KDCDeviceInfo getCachedKDCDeviceInfo() throws RemoteException {
            return deviceInfo;
        }

        @Override
        public synchronized void setCachedKDCDeviceInfo(KDCDeviceInfo info) throws RemoteException {
            deviceInfo = info;
        }
    };
}
