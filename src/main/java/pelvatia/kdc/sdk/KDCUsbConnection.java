/*
 * Opens a supported KDC USB device through a CDC serial driver and runs a read thread that polls
 * the driver. The read thread hands each received chunk to the data listener on a separate handler
 * thread. Commands are written either in one driver call or byte by byte. Connection state is kept
 * in mState and two volatile flags, all set through setState, which queues each change on a
 * single-thread executor so the state listener sees changes in the order they were made. stop ends
 * the current session, while release also drops the driver, so the object cannot open a port
 * again.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * USB connection to a KDC device through a KDCUsbSerialDriver. While connected, a ReadThread polls
 * the driver and passes received chunks to the data listener on its own HandlerThread. State
 * changes notify the listener on a single state thread, in the order they were set.
 */
class KDCUsbConnection
        implements KDCConnection
{
	private final static String TAG = "KDCUsbConn";

    private static final String USB_READ_THREAD_NAME		= "UsbReadThread";
    private static final String USB_NOTIFY_THREAD_NAME 		= "UsbNotifyThread";
    private static final String USB_STATE_THREAD_NAME 		= "UsbStateThread";

    private static final int KDC_DEVICE_VENDOR_ID  = 7232;  //0x1c40
    private static final int KDC_DEVICE_PRODUCT_ID = 1081;   //0x0439
    /**
     * Maps a vendor id to the product ids accepted under it; it is filled once in the static block
     * and only read after that.
     */
    private static final Map<Integer, int[]> supportedDevices = new LinkedHashMap<>();

    static {
        supportedDevices.put(KDC_DEVICE_VENDOR_ID, new int[] { KDC_DEVICE_PRODUCT_ID });
    }

	/**
	 * Looks up the vendor in supportedDevices and accepts the device only if its product id is in
	 * that vendor's list; e.g. vendor 7232 with product 1081 passes, while vendor 7232 with any
	 * other product fails.
	 */
	static boolean isSupportedDevice(UsbDevice device) {
        if (device == null) { return false; }

        int[] products = supportedDevices.get(device.getVendorId());
        if (products == null) { return false; }

        int productId = device.getProductId();
        for (int supportedProductId : products) {
            if (productId == supportedProductId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the one built-in vendor/product pair directly, without the map, so it gives different
     * answers from isSupportedDevice once supportedDevices holds more entries.
     */
    static boolean isKDCDevice(UsbDevice device) {
        if (device == null) { return false; }
        if (device.getVendorId() != KDC_DEVICE_VENDOR_ID) { return false; }
        return (device.getProductId() == KDC_DEVICE_PRODUCT_ID);
    }

    /**
     * These are the timeouts passed to the driver's write and read calls; the read timeout also
     * bounds how long the read loop takes to notice a cleared connected flag or an interrupt.
     */
    private static final int WRITE_WAIT_TIME = 200;
    private static final int READ_WAIT_TIME = 300;

    /**
     * Only the write lock is taken, around each driver write, so concurrent writeCommand calls
     * don't interleave their bytes; the read thread reads without this lock.
     */
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private KDCUsbSerialDriver usbSerialDriver;

    private KDCDevice<UsbDevice> connectedDevice;
    private boolean isConnectionListenerEnabled = true;
    /**
     * Set by stop and read by connectionLost to choose between reporting a user stop and an
     * unexpected loss; connectionLost resets it.
     */
    private boolean isDisconnectByUser;

    private WeakReference<Context> wrContext;
    private KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2;
    private KDCConnectionObserver.HandleDataListener dataListener;
    private KDCConnectionObserver.ErrorListener errorListener;

    /**
     * Volatile so that the read loop and callers of isConnected or isConnecting see changes made
     * by setState on other threads without taking the lock.
     */
    private volatile boolean mIsConnected;
    private volatile boolean mIsConnecting;
    /**
     * Guarded by the object's monitor: it is written only in setState and read in
     * getConnectionState, and both are synchronized.
     */
    private int mState;

    private ReadThread usbReadThread;

    /**
     * Core size 0, max size 1 and an unbounded queue mean at most one thread runs the queued
     * listener calls, one at a time in submission order. That thread exits after 60 seconds idle,
     * and a new one starts with the next task.
     */
    private final ThreadPoolExecutor mStateExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, USB_STATE_THREAD_NAME);
                }
            });

    KDCUsbConnection(Context context,
                            KDCConnectionObserver.ConnectionStateListenerEx2 pConnStateListener2,
                            KDCConnectionObserver.HandleDataListener pDataListener,
                            KDCConnectionObserver.ErrorListener pErrorListener) {
        this.wrContext = new WeakReference<>(context);

        this.usbSerialDriver = new KDCUsbCdcSerialDriver(context);
        this.stateListenerEx2 = pConnStateListener2;
        this.dataListener = pDataListener;
        this.errorListener = pErrorListener;
    }

    /**
     * Set the current state of the connection
     */
    private synchronized void setState(final int state, final Bundle info) {
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "setState() " + mState + " -> " + state);

		// Flags follow the state number: 0, 4 and 5 clear both flags, 2 sets only connecting and
		// leaves connected as it was, and 3 sets connected and clears connecting. Any other number
		// changes only mState.
		switch (state) {
            case 0: {
                this.mIsConnected = false;
                this.mIsConnecting = false;
                break;
            }
            case 2: {
                this.mIsConnecting = true;
                break;
            }
            case 3: {
                this.mIsConnected = true;
                this.mIsConnecting = false;
                break;
            }
            case 4:
            case 5: {
                this.mIsConnected = false;
                this.mIsConnecting = false;
                break;
            }
        }

		this.mState = state;
		// Captured now, so the queued callback reports the device current at this call even if
		// stop or release clears connectedDevice before the executor runs it.
		final KDCDevice<UsbDevice> device = connectedDevice;
		// Give the new state to the listeners
    	mStateExecutor.execute(new Runnable(){
			@Override
			public void run() {
				// The listener and the enable flag are read when the task runs, not when the state
				// was set.
				if (stateListenerEx2 != null && isConnectionListenerEnabled) {
                    stateListenerEx2.onConnectionChangedEx(device, state, info);
				}
			}
		});
    }
    
    private synchronized int getConnectionState(){ return mState; }

    /**
     * Closes the driver, then reports state 5, which clears both flags, with a bundle carrying the
     * fixed internal error code and the given text.
     */
    private void connectionFailed(String info){
    	try {
			if (this.usbSerialDriver != null) {
			    this.usbSerialDriver.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	Bundle bundle = new Bundle();
    	bundle.putInt("KEY_ERROR_INTERNAL", 61953);
    	bundle.putString("KEY_ERROR_DESCRIPTION", info);
        setState(5, bundle);
    }
    
    /**
     * Reports 0 after stop(true) and 4 otherwise, then clears the flag so a later unexpected loss
     * isn't taken for a user stop. It is only called from ReadThread.cancel while the connection's
     * monitor is held.
     */
    private void connectionLost(){
    	if (isDisconnectByUser) {
            setState(0, null);
        }
        else {
            setState(4, null);
        }

        this.isDisconnectByUser = false;
    }

    /* Start the Read thread to begin managing a USB connection	 */
    private synchronized void startReadThread(){
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "connected");

        // Start the thread to manage the connection and perform transmissions
        this.usbReadThread = new ReadThread(usbSerialDriver);
        // The new thread reports state 3 itself once it runs, so the connected flag is set on the
        // read thread, not here.
        this.usbReadThread.start();

    }

    /* Stop all threads */
    private synchronized void cancelReadThread() {

        // The interrupt ends the read loop at its next check. cancel closes the driver and, if the
        // connection is still up, reports the loss, which also clears the flag the loop tests.
        if (this.usbReadThread != null) {
            if (this.usbReadThread.isAlive()) {
                this.usbReadThread.interrupt();
            }

            this.usbReadThread.cancel();
        }
        this.usbReadThread = null;
    }

	@Override
	public void start() {
	}

	@Override
	public boolean connect(KDCDevice device) {
		return connect(device, false);
	}

	@Override
	public boolean connect(KDCDevice device, boolean secureflag) {
		// Rejects anything that isn't a USB-typed device wrapper before the driver is touched;
		// secureflag has no effect here.
		if(device == null || device.GetDevice() == null || !TextUtils.equals(device.GetType(), "USB")) {
            return false;
        }

        try {
            UsbDevice conDevice = (UsbDevice) device.GetDevice();
            if(conDevice == null || !isSupportedDevice(conDevice)) {
                return false;
            }

            // Set before setState(2) so that the connecting callback carries this device.
            this.connectedDevice = device;
            setState(2, null);

            try {
                // The old thread is stopped before open because its cancel closes the shared
                // driver; doing this after open would close the port that was just opened.
                cancelReadThread();

                boolean isOpenSuccess = this.usbSerialDriver.open(conDevice);
                if (isOpenSuccess) {
                    // Flushed before the read thread exists, so the flush can't race with its
                    // first read.
                    this.usbSerialDriver.flush();
                    startReadThread();
                } else {
                    connectionFailed("USB open API failed");
                }

                // True only means the port opened. State 3 is reported later from the read thread,
                // so isConnected can still be false right after this returns.
                return isOpenSuccess;
            } catch (IOException e) {
                e.printStackTrace();
                connectionFailed(e.getMessage());
            }
        } catch (ClassCastException e) {
            // Thrown when GetDevice holds something other than a UsbDevice.
            connectionFailed(e.getMessage());
        }

		return false;
	}

	@Override
	public void enableSecureSocket(boolean b) {
	}

	@Override
	public boolean isSecureSocket() {
		return false;
	}

	@Override
	public void stop(boolean isDisconnectByUser) {
		// Stored before cancelling so that connectionLost, reached through ReadThread.cancel,
		// reports 0 for a user stop and 4 otherwise.
		this.isDisconnectByUser = isDisconnectByUser;

        if (this.usbReadThread != null) {
            if (this.usbReadThread.isAlive()) {
                this.usbReadThread.interrupt();
            }
            this.usbReadThread.cancel();
        }
        this.usbReadThread = null;

	    // Closed here as well, so the port is shut even when no read thread existed to close it.
	    if (this.usbSerialDriver != null) {
            try {
                this.usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

		// No state callback is sent from here; if no read thread found the connection up, the
		// state listener hears nothing from stop.
		this.connectedDevice = null;
	}

	@Override
	public boolean isConnected() {
		return mIsConnected;
	}

	@Override
	public boolean isConnecting() {
		return mIsConnecting;
	}

	@Override
	public boolean writeCommand(byte buffer[], long Delay)
			throws IOException, InterruptedException {

        boolean result = true;
        // A positive Delay sends one byte per driver write and sleeps Delay ms after each byte
        // while still holding the write lock; e.g. 3 bytes with Delay 10 take three writes and at
        // least 30 ms. A zero or negative Delay sends the whole buffer in one write.
        if (Delay > 0) {
            // Byte-by-byte mode succeeds if any byte was written
            result = false;
            byte[] temp = new byte[1];
            int totalWrite = 0;
            int sentByte = 0;
            while (totalWrite < buffer.length) {

                try {
                    mReadWriteLock.writeLock().lock();

                    temp[0] = buffer[totalWrite];

                    if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_USB_WRITE)) {
                        Log.d(TAG, String.format(Locale.US, "Write: [%d][%d:0x%x]", totalWrite, buffer[totalWrite], buffer[totalWrite]));
                    }
                    // A return of 0 leaves totalWrite unchanged, so the same byte is sent again on
                    // the next pass.
                    sentByte = this.usbSerialDriver.write(temp, WRITE_WAIT_TIME);
                    if (sentByte > 0) {
                        result = true;
                    }
                    Thread.sleep(Delay);
                } catch (IOException | InterruptedException e) {
                    throw e;
                } finally {
                    mReadWriteLock.writeLock().unlock();
                }
                totalWrite += sentByte;
            }

        } else {

            if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_USB_WRITE)) {
                for (int i = 0; i < buffer.length; i++) {
                    Log.d(TAG, String.format(Locale.US, "write: [%d][%d:0x%x]", i, buffer[i], buffer[i]));
                }
            }

            try {
                mReadWriteLock.writeLock().lock();

                // Only a result of 0 or less counts as failure, so a partial write still returns
                // true.
                int iResult = this.usbSerialDriver.write(buffer, WRITE_WAIT_TIME);
                if (iResult <= 0) {
                    result = false;
                }
            } finally {
                mReadWriteLock.writeLock().unlock();
            }
        }

        return result;
	}

	@Override
	public KDCDevice getDevice() {
		return this.connectedDevice;
	}
	
	@Override
    public void enableConnectionStateListener(boolean enable) {
    }
	
	@Override
    public void enableHandleDataListener(boolean enable) {
    }

    @Override
    public void setHandleDataListener(KDCConnectionObserver.HandleDataListener listener) {
        this.dataListener = listener;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) {
    }


    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() { return null; }

    @Override
    public void release() {
        // Cleared first, so chunks posted from now on carry a null listener and are dropped when
        // they run.
        this.dataListener = null;

        if (this.usbReadThread != null) {
            if (this.usbReadThread.isAlive()) {
                this.usbReadThread.interrupt();
            }
            this.usbReadThread.cancel();
        }
        this.usbReadThread = null;

        try {
            if (this.usbSerialDriver != null) {
                this.usbSerialDriver.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With the driver gone the object can't open a port again; a new KDCUsbConnection is
        // needed.
        this.usbSerialDriver = null;
        this.connectedDevice = null;
    }

    @Override
    public void setService(String packageName, IBinder service) {
        // not support
    }

    @Override
    public boolean isWakeupNeeded() {
        // not support
        return false;
    }

    /**
     * Delivers one received chunk on the notify thread. The listener is held weakly so a pending
     * chunk doesn't keep it alive, and the array is a per-chunk copy so the read buffer can be
     * reused at once.
     */
    private static class UsbNotifyRunnable implements Runnable {

        private final WeakReference<KDCConnectionObserver.HandleDataListener> wrListener;
	    private final byte buffer[];

        UsbNotifyRunnable(KDCConnectionObserver.HandleDataListener listener, byte[] data) {
            this.wrListener = new WeakReference<>(listener);
            this.buffer = data;
        }

        @Override
        public void run() {
            KDCConnectionObserver.HandleDataListener listener = this.wrListener.get();
            if (listener != null && buffer != null) {
                listener.onHandleReceivedData(buffer, buffer.length);
            }
        }
    }

    private class ReadThread extends Thread {
        /**
         * Reused for every read; each chunk is copied out before the next read overwrites it.
         */
        private final byte buffer[] = new byte[2048];
        /**
         * Captured at construction, so release clearing the outer field doesn't stop this thread
         * from closing the driver it reads from.
         */
        private final KDCUsbSerialDriver usbSerialDriver;
        private HandlerThread mUsbNotifyThread;
        private Handler mUsbNotifyHandler;

	    ReadThread(KDCUsbSerialDriver serialDriver) {
			this.setName(USB_READ_THREAD_NAME);
        	this.usbSerialDriver = serialDriver;

            // Started in the constructor on the thread that calls connect, so the looper exists
            // before run posts anything.
            this.mUsbNotifyThread = new HandlerThread(USB_NOTIFY_THREAD_NAME);
            this.mUsbNotifyThread.start();
            this.mUsbNotifyHandler = new Handler(mUsbNotifyThread.getLooper());
		}
		
		public void run() {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "BEGIN " + USB_READ_THREAD_NAME);

            // Runs on the read thread before the loop, so the loop's first isConnected test sees
            // true.
            setState(3, null);

            while (isConnected() && !isInterrupted()) {
                try {
                    // Blocks for up to the read timeout; a result of 0 or less just loops back to
                    // recheck the flags.
                    int read = this.usbSerialDriver.read(buffer, READ_WAIT_TIME);
                    if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_USB_READ)) {
                        for (int i = 0; i < read; i++) {
                            Log.d(TAG, String.format(Locale.US, "read: [%d][%d:0x%x]", i, buffer[i], buffer[i]));
                        }
                    }

                    if (read > 0) {
                        byte[] bytes = new byte[read];
                        System.arraycopy(buffer, 0, bytes, 0, read);
                        if (mUsbNotifyThread != null && mUsbNotifyThread.isAlive()) {
                            // dataListener is read for each chunk, so a listener set through
                            // setHandleDataListener takes effect from the next chunk.
                            mUsbNotifyHandler.post(new UsbNotifyRunnable(dataListener, bytes));
                        }
                    }
                } catch (IOException e) {
                    // A failed read ends the session: cancel closes the driver and reports the
                    // loss if the connection is still up.
                    cancel();
                    break;
                } catch (Exception e) {
                    cancel();
                    e.printStackTrace();
                    break;
                }
            }

            // Chunks posted but not yet delivered are discarded before the notify thread is quit.
            if (mUsbNotifyHandler != null) {
                mUsbNotifyHandler.removeCallbacksAndMessages(null);
            }
            if (mUsbNotifyThread != null) {
                mUsbNotifyThread.interrupt();
                mUsbNotifyThread.quit();
            }

            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "END " + USB_READ_THREAD_NAME);
		}

		/**
		 * Can be called from other threads (connect, stop, release) and from the read loop. The
		 * connected check, made under the connection's monitor that setState also holds, means
		 * only a call that finds the connection still up reports the loss.
		 */
		void cancel() {
			try {
				if (this.usbSerialDriver != null) {
		            this.usbSerialDriver.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
	        }

            synchronized (KDCUsbConnection.this) {
                if (KDCUsbConnection.this.mIsConnected) {
                    connectionLost();
                }
            }
		}
	}

}
