/*
 * Adapts a remote IEzVSPService binder to the KDCConnection interface: setService attaches the
 * binder and registers one IEzVSPCallback, and most other methods forward to that service,
 * returning null or false when none is attached. Callbacks from the service arrive on binder
 * threads and are handed to two HandlerThreads, one for connection-state events and one for
 * received data, so listeners do not run on binder threads. Data delivery is synchronous: the
 * binder thread waits on a lock and condition until the data thread has run the listener. release
 * detaches the service, wakes any waiting binder thread and quits both threads.
 */
package pelvatia.kdc.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class KDCServiceConnection implements KDCConnection {
    private static final String TAG = "KDCServiceConn";
    private static final String VSP_STATE_THREAD_NAME = "VspStateThread";
    private static final String VSP_NOTIFY_THREAD_NAME = "VspNotifyThread";

    /**
     * Null until setService gets a non-null binder, and null again after setService with a null
     * binder; every forwarding method checks it first.
     */
    private IEzVSPService _service;

    /**
     * _lock guards the hand-off between a binder thread in onHandleReceivedData and the data
     * thread; _handledCond is signalled when a buffer has been delivered or when pending
     * deliveries are dropped.
     */
    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _handledCond = _lock.newCondition();

    /**
     * Both flags are read by the posted runnables when they run, not when they are posted, so
     * disabling a listener also suppresses events already queued.
     */
    private boolean _isConnectionListenerEnabled = true;
    private boolean _isDataListenerEnabled = true;

    private KDCConnectionObserver.ConnectionStateListenerEx2 _stateListenerEx2;
    private KDCConnectionObserver.HandleDataListener _dataListener;

    /**
     * Connection events and data run on separate loopers, so a slow data listener does not delay
     * state notifications.
     */
    private HandlerThread _connHandlerThread;
    private HandlerThread _dataHandlerThread;

    private Handler _connHandler;
    private Handler _dataHandler;

    private IEzVSPCallback _callback;

    KDCServiceConnection(KDCConnectionObserver.ConnectionStateListenerEx2 connL, KDCConnectionObserver.HandleDataListener dataListener, boolean isNeedInitialWakeUp) {
        _stateListenerEx2 = connL;
        _dataListener = dataListener;

        _connHandlerThread = new HandlerThread(VSP_STATE_THREAD_NAME);
        _dataHandlerThread = new HandlerThread(VSP_NOTIFY_THREAD_NAME);

        // Each thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive and otherwise waits until the looper is prepared.
        _connHandlerThread.start();
        _dataHandlerThread.start();

        _connHandler = new Handler(_connHandlerThread.getLooper());
        _dataHandler = new Handler(_dataHandlerThread.getLooper());

        _callback = new IEzVSPCallback.Stub() {

            @Override
            public void onConnectionChangedEx(final KDCDevice device, final int state) throws RemoteException {
                // The binder call returns at once; the event is queued on the connection thread,
                // and the listener gets null as its third argument.
                _connHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (_stateListenerEx2 != null && _isConnectionListenerEnabled)
                                    _stateListenerEx2.onConnectionChangedEx(device, state, null);
                            }
                        }
                );
            }

            @Override
            public void onHandleReceivedData(final byte[] buf, final int length) throws RemoteException {
                // Logs each byte as signed decimal and as hex, e.g. a byte of -1 logs as [-1:0xff]
                // because %x formats a Byte as unsigned.
                if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_SERVICE)) {
                    for (int i = 0; i < length; i++)
                        Log.d(TAG, String.format(Locale.US, "onHandleReceivedData : [%d][%d:0x%x]", i, buf[i], buf[i]));
                }

                // Block the binder thread until the data handler has delivered this buffer
                _lock.lock();
                try {
                    // post returns false once the data looper is quitting, and then the binder
                    // thread does not wait, so nothing blocks after release.
                    if (_dataHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The runnable can only take this lock after the binder thread
                                    // has entered await and released it, so the signal below
                                    // cannot arrive before the wait starts.
                                    _lock.lock();
                                    try {
                                        if (_dataListener != null && _isDataListenerEnabled) {
                                            _dataListener.onHandleReceivedData(buf, length);
                                        }

                                        // The signal is sent even when the listener is null or
                                        // disabled, so the binder thread is released either way.
                                        _handledCond.signalAll();
                                    } finally {
                                        _lock.unlock();
                                    }
                                }
                            }
                    )) _handledCond.await();
                } catch (InterruptedException e2) {
                    // An interrupted wait ends the hand-off early; the lock is still released in
                    // finally, and the queued runnable still runs later.
                    e2.printStackTrace();
                } finally {
                    _lock.unlock();
                }
            }
        };
    }

    @Override
    public void setService(String clientName, IBinder binder) {
        // The callback is first unregistered from the previous service, but only while that binder
        // is alive, since calls into a dead binder fail.
        if (_service != null && _service.asBinder().isBinderAlive()) {
            try {
                _service.unregisterCallback(_callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (binder != null) {
            _service = IEzVSPService.Stub.asInterface(binder);
            try {
                // A registration failure is only logged, and _service stays set to the new
                // interface.
                _service.registerCallback(clientName, _callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_SERVICE, TAG, "setService with null");
            _service = null;

            // Clearing the service drops any connection events still queued.
            if (_connHandler != null)
                _connHandler.removeCallbacksAndMessages(null);

            // Removing queued data runnables and then signalling under the lock wakes a binder
            // thread whose runnable was just removed and would otherwise wait forever; holding the
            // lock means the removal cannot fall between that thread's post and its await.
            _lock.lock();
            try {
                if (_dataHandler != null) _dataHandler.removeCallbacksAndMessages(null);
                _handledCond.signalAll();
            } finally {
                _lock.unlock();
            }
        }
    }

    @Override
    public KDCDevice getDevice() {
        if (_service != null) {
            try {
                return _service.getDevice();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void start() {
        if (_service != null) {
            try {
                _service.start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean connect(KDCDevice device) {
        // Delegates with isNeedInitialWakeUp false; the flag is not passed on to the service.
        return this.connect(device, false);
    }

    @Override
    public boolean connect(KDCDevice device, boolean isNeedInitialWakeUp) {
        boolean bRet = false;

        if (_service != null) {
            try {
                bRet = _service.connect(device);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    @Override
    public void stop(boolean isNeedToSendWakeup) {
        if (_service != null) {
            try {
                _service.stop(isNeedToSendWakeup);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isConnected() {
        if (_service != null) {
            try {
                return _service.isConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean isConnecting() {
        if (_service != null) {
            try {
                return _service.isConnecting();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean isSecureSocket() {
        if (_service != null) {
            try {
                return _service.isSecureSocket();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void enableSecureSocket(boolean isSecure) {
        if (_service != null) {
            try {
                _service.enableSecureSocket(isSecure);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean writeCommand(byte[] p_cmd, long timeout) throws RemoteException {
        if (_service != null) {
            return _service.writeCommand(p_cmd, timeout);
        }
        return false;
    }

    @Override
    public void enableConnectionStateListener(boolean enable) {
        _isConnectionListenerEnabled = enable;
    }

    @Override
    public void enableHandleDataListener(boolean enable) {
        _isDataListenerEnabled = enable;
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        if (_service != null) {
            try {
                return _service.getCachedKDCDeviceInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo m) {
        if (_service != null) {
            try {
                _service.setCachedKDCDeviceInfo(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setHandleDataListener(KDCConnectionObserver.HandleDataListener listener) {
        // Data runnables read this field when they run, so the new listener also receives buffers
        // that were queued before this assignment.
        _dataListener = listener;
    }

    @Override
    public void release() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_SERVICE, TAG, "release");

        // setService(null, null) unregisters the callback from a live service and wakes any
        // waiting binder thread.
        setService(null, null);

        _dataListener = null;

        if (_connHandler != null)
            _connHandler.removeCallbacksAndMessages(null);

        // After quit, posts to _connHandler return false, so later connection events are dropped.
        if (_connHandlerThread != null && _connHandlerThread.isAlive()) {
            _connHandlerThread.interrupt();
            _connHandlerThread.quit();
        }

        // The data thread is quit under the lock and then signalled, so a binder thread waiting in
        // onHandleReceivedData wakes, and later posts return false instead of blocking.
        _lock.lock();
        try {
            if (_dataHandler != null) _dataHandler.removeCallbacksAndMessages(null);

            if (_dataHandlerThread != null && _dataHandlerThread.isAlive()) {
                _dataHandlerThread.interrupt();
                _dataHandlerThread.quit();
            }

            _handledCond.signalAll();
        } finally {
            _lock.unlock();
        }
    }

    @Override
    public boolean isWakeupNeeded() {
        // A constant true for this connection type.
        return true;
    }
}
