/*
 * Receives scanner, NFC/UHF, MSR, GPS and POS records through connection callbacks and hands each
 * record to a new worker thread that calls the app listener registered for that kind of data.
 * Connection-state handlers and the VSP activation path share connLock, connCond and connDone,
 * which sendSignal sets and signals to wake threads waiting on a connection. The public getters
 * read the cached KDCDeviceInfo and fall back to "", false or null while no device info exists.
 * eventFired is cleared when a record arrives and set again by the worker thread once its listener
 * has returned.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KDCReader implements
		KDCConnectionObserver.ConnectionStateListenerEx2,
		KDCConnectionObserver.ScanListener,
		KDCConnectionObserver.ErrorListener,
		KDCConnectionAgentListener {
	private KPOSDataReceivedListener posDataReceivedListener;

	private KDCGPSDataReceivedListener gpsDataReceivedListener;

	/**
	 * Handed out by requestDecryptKey; whether it is asked for depends on isDecryptEnabled through
	 * isDecryptRequired.
	 */
	private byte[] aesKey;
	private BarcodeDataThread barcodeThread;

	private KVSPServiceStateListener serviceListener;
	private Thread activateThread;
	private WeakReference<Context> wrContext = new WeakReference<>(null);
	private ServiceConnection serviceConn;
	/**
	 * Volatile because worker threads set it while the callback thread clears it; false from the
	 * start of a record until its listener returns.
	 */
	private volatile boolean eventFired;
	/**
	 * Checked by onNoBarcodeDataReceived and cleared by each BarcodeDataThread before it delivers
	 * a barcode.
	 */
	private boolean bIsSoftwareTrigger;

	private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
	private ConfigThread configThread;
	private KDCConnection connection;
	private KDCDataReceivedListener dataReceivedListener;
	private DataThread dataThread;
	/**
	 * Volatile, and reset to false in connectionLost inside synchronized(this).
	 */
	private volatile boolean disconnectByUser;
	private GPSDataThread gpsThread;
	private boolean isDecryptEnabled;
	private boolean isUniqueUhfEnabled;
	private KDCDeviceInfo kdcDeviceInfo;
	private KDCMSRDataReceivedListener msrDataReceivedListener;
	private MSRDataThread msrThread;
	private KDCNFCDataReceivedListener nfcDataReceivedListener;
	private NFCDataThread nfcThread;
	private KPOSDataThread posThread;
	private int soundId;
	private int soundStreamId;
	private final ReentrantLock connLock = new ReentrantLock();
	private final Condition connCond = connLock.newCondition();
	/**
	 * Set to true under connLock just before signalAll, so a waiter that checks it after the
	 * signal still sees the connection attempt has ended.
	 */
	private volatile boolean connDone;
	/**
	 * Records are dropped in onDeviceDataReceived unless this holds the connected value.
	 */
	private int mConnectionState = 0;
	private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
	private int toneType = 92;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private final KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
	private KDCConnectionAgent connectionAgent;
	private final ToneGenerator toneGenerator;
	private final SoundPool soundPool;
	/**
	 * Tag strings already delivered while unique UHF filtering is on; it gains one entry for each
	 * distinct tag and nothing here removes entries.
	 */
	private final Map<String, String> uniqueUhfData;

	/**
	 * Builds a new KVSPServiceInfo for each call and does nothing when no service listener is
	 * registered.
	 */
	private void notifyServiceState(KVSPServiceInfo.KVSPState state) {
		if(this.serviceListener != null) {
			KVSPServiceInfo serviceInfo = new KVSPServiceInfo();
			serviceInfo.setStateCode(state);
			this.serviceListener.onServiceStateChanged(serviceInfo);
		}
	}

	/**
	 * If the Context has already been collected, the method returns early and serviceConn keeps
	 * its value. The finally block clears serviceConn even when unbindService throws
	 * IllegalArgumentException, so a later call does not try to unbind it again.
	 */
	private void unBindService() {
		Context context = wrContext.get();
		if(context == null) return;

		if(this.serviceConn != null) {
			try {
				context.unbindService(this.serviceConn);
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				this.serviceConn = null;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	/// Common setting section
	///////////////////////////////////////////////////////////////////////////////////////////////
	public void ActivateVSPCommunication(KVSPActivateStateListener listener) {
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Activate " + GetConnectionMode());
		settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);

		// Stays true unless the background retry takes over, so onActivated is posted only once
		// per call.
		boolean finished = true;

		if(this.connection != null) {
			this.connection.enableHandleDataListener(true);

			if(this.connection instanceof KDCServiceConnection) {
				KDCDeviceInfo deviceInfo = this.kdcDeviceInfo;

				if((deviceInfo == null || (deviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN)) && this.connection.isConnected()) {
					// Only one retry thread is kept; the earlier thread checks its interrupt flag
					// just once before it starts work, so an interrupt after that point does not
					// stop it.
					if(this.activateThread != null && this.activateThread.isAlive()) {
						this.activateThread.interrupt();
					}

					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "It will retry getting KDCDeviceInfo asynchronously.");
					finished = false;
					this.activateThread = new Thread(() -> {
						if(!Thread.currentThread().isInterrupted()) {
							this.setCurrentDevice(this.connection.getDevice());
							this.configureKDCReader(this.connection);
							// Wakes threads waiting on connCond once configuration has finished,
							// the same signal the disconnection path sends.
							this.sendSignal(connLock, connCond);
							Handler handler = this.mainHandler;

							if(handler != null) {
								handler.post(() -> {
									if(listener != null) {
										listener.onActivated();
									}
								});
							}
						}
					});
					this.activateThread.start();
				}
			}
		}

		if(this.mainHandler != null && finished) {
			this.mainHandler.post(() -> {
				if(listener != null) {
					listener.onActivated();
				}
			});
		}
	}

	/**
	 * Data handling is disabled for any connection type, but the ACTIVATED setting is removed only
	 * for a KDCServiceConnection. With no connection the method does nothing.
	 */
	public void DeactivateVSPCommunication() {
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "DeActivate");

		if(this.connection != null) {
			if(this.connection instanceof KDCServiceConnection) {
				settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
			}

			this.connection.enableHandleDataListener(false);
		}
	}

	private boolean isEventFired() {
		return this.eventFired;
	}

	private void setEventFired(boolean eventFired) {
		this.eventFired = eventFired;
	}

	// attach sync options
	public void EnableAttachType(boolean bEnable) {
		this.kdcSyncOptions.attachType = bEnable;
	}

	public void EnableAttachSerialNumber(boolean bEnable) {
		this.kdcSyncOptions.attachSerialNumber = bEnable;
	}

	public void EnableAttachTimestamp(boolean bEnable) {
		this.kdcSyncOptions.attachTimestamp = bEnable;
	}

	public void EnableAttachLocation(boolean bEnable) {
		this.kdcSyncOptions.attachLocation = bEnable;
	}

	public void EnableAttachAppQuantity(boolean bEnable) {
		this.kdcSyncOptions.attachAppQuantity = bEnable;
	}

	public void SetDataDelimiter(KDCConstants.DataDelimiter delimiter) {
		this.kdcSyncOptions.dataDelimiter = delimiter;
	}

	public void SetRecordDelimiter(KDCConstants.RecordDelimiter delimiter) {
		this.kdcSyncOptions.recordDelimiter = delimiter;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	/// Common getter section
	///////////////////////////////////////////////////////////////////////////////////////////////
	public KDCDeviceInfo GetKDCDeviceInfo() {
		return this.kdcDeviceInfo;
	}

	public String GetKDCModelName() {
		return this.kdcDeviceInfo != null ? this.kdcDeviceInfo.GetModelName() : "";
	}

	/**
	 * While device info exists, queries the device on every call and caches the serial number only
	 * when the result is non-empty; a null or empty reply leaves the previously cached value to be
	 * returned.
	 */
	public String GetKDCSerialNumber() {
		if(this.kdcDeviceInfo != null) {
			String serial = getSerialNumber();

			if(serial != null && !serial.isEmpty()) {
				this.kdcDeviceInfo.setSerialNumber(serial);
			}
		}

		return this.kdcDeviceInfo != null ? this.kdcDeviceInfo.GetSerialNumber() : "";
	}

	public String GetKDCFirmwareVersion() {
		return GetKDCFirmwareVersion(false);
	}

	/**
	 * With refreshed true, the device is queried and a non-null version is cached; if the query
	 * returns null, "" is returned even when a cached version exists. With refreshed false, only
	 * the cache is read.
	 */
	public String GetKDCFirmwareVersion(boolean refreshed) {
		if(refreshed) {
			String ver = this.getFirmwareVersion();

			if(this.kdcDeviceInfo != null && ver != null) {
				this.kdcDeviceInfo.setFirmwareVersion(ver);
			}

			return ver != null ? ver : "";
		} else {
			return this.kdcDeviceInfo != null ? this.kdcDeviceInfo.GetFirmwareVersion() : "";
		}
	}

	public String GetKDCFirmwareBuild() {
		// Sends the "Iv" command and returns its result string without parsing it.
		KDCCommandResult result = execCommand(new KDCCommand("Iv"));

		return result.getResult();
	}

	/**
	 * Returns the wrapped device only when it is a BluetoothDevice; for any other device type the
	 * result is null, the same as for no current device.
	 */
	public BluetoothDevice GetBluetoothDevice() {
		KDCDevice<?> device = getCurrentDevice();

		if(device != null && device.GetDevice() instanceof BluetoothDevice) {
			return (BluetoothDevice)device.GetDevice();
		}else
			return null;
	}

	public String GetBluetoothName() {
		return this.kdcDeviceInfo != null ? this.kdcDeviceInfo.GetBluetoothName() : "";
	}

	public String GetBluetoothAddress() {
		return this.kdcDeviceInfo != null ? this.kdcDeviceInfo.GetBluetoothAddress() : "";
	}

	public BluetoothDevice GetConnectedDevice() {
		KDCDevice<?> device = getCurrentDevice();

		if(device != null && device.GetDevice() instanceof BluetoothDevice) {
			return (BluetoothDevice) device.GetDevice();
		}
		return null;
	}

	/**
	 * Returns null when not connected, whereas GetCurrentDeviceEx returns the current device
	 * whatever the connection state.
	 */
	public KDCDevice<?> GetConnectedDeviceEx() {
		return this.IsConnected() ? this.getCurrentDevice() : null;
	}

	public KDCDevice<?> GetCurrentDeviceEx() {
		return this.getCurrentDevice();
	}

	/**
	 * Reads the Bluetooth name from the cached device info, the same as GetBluetoothName.
	 */
	public String GetConnectedDeviceName() {
		return this.kdcDeviceInfo != null ? this.kdcDeviceInfo.GetBluetoothName() : "";
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	/// KDC functionality check getter section
	///////////////////////////////////////////////////////////////////////////////////////////////
	public boolean IsModel2D() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsModel2D();
	}

	public boolean IsDisplay() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsDisp();
	}

	public boolean IsMSRSupported() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsMSR();
	}

	public boolean IsGPSSupported() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsGPS();
	}

	public boolean IsUHFSupported() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsUHF();
	}

	public boolean IsNFCSupported() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsNFC();
	}

	public boolean IsVibratorSupported() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsVib();
	}

	public boolean IsFlashSupported() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsFlash();
	}

	public boolean IsKeyPadSupported() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsKeypad();
	}

	public boolean IsBarcodeSupported() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsBarcode();
	}

	public boolean IsWiFiSupported() {
		return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsWiFi();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	/// Data receiver for all the mode section
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDeviceDataReceived(KDCData kdcData) {
		// Cleared before validation, so a dropped record leaves eventFired false.
		setEventFired(false);

		///////////////////////////////////////////////////////////////////////////////////////////////
		////
		/// Data is null
		///
		if(kdcData == null) {
			Log.e("KDCReader", "wedgeData is null.");

			return;
		}

		///////////////////////////////////////////////////////////////////////////////////////////////
		////
		/// Device is not connected (state 3 is connected)
		///
		if(this.mConnectionState != 3) {
			Log.e("KDCReader", "KDC Device is not connected.");

			return;
		}

		switch (kdcData._dataType) {
		case BARCODE:
			if(this.barcodeDataReceivedListener != null) {

				if (this.barcodeThread != null) {
					this.barcodeThread.interrupt();
				}

				// Beeps only when the agent is a KDCConnectionDeviceAgent and the record carries
				// data.
				if (this.connectionAgent instanceof KDCConnectionDeviceAgent && (kdcData._data != null)) {
					switch (this.readingBeep) {
					case TONE:
						try {
							if (this.toneGenerator != null) {
								// Stopping first makes a quick second scan restart the 150 ms tone
								// instead of overlapping it; a RuntimeException from the generator
								// is caught so that delivery still goes ahead.
								this.toneGenerator.stopTone();
								this.toneGenerator.startTone(this.toneType, 150);
							}
						} catch (RuntimeException runtimeException) {
							runtimeException.printStackTrace();
						}
						break;
					case SOUND:
						if (this.soundPool != null) {
							// Stops the previous stream and keeps the new stream id for the next
							// stop; the play arguments are full left and right volume, priority 0,
							// no loop and normal rate.
							this.soundPool.stop(this.soundStreamId);
							this.soundStreamId = this.soundPool.play(this.soundId, 1.0f, 1.0f, 0, 0, 1.0f);
						}
						break;
					default:
						break;
					}
				}

				this.barcodeThread = new BarcodeDataThread(this, kdcData);
				this.barcodeThread.start();

				return;
			}

			break;
		// UHF list and NFC records share one path and one listener.
		case UHF_LIST:
		case NFC:
			// With filtering on, only RFID tags are deduplicated. For example, the same tag string
			// read twice is delivered once and the second read returns here without reaching any
			// listener. Null tag data is never filtered.
			if(this.isUniqueUhfEnabled && (kdcData.GetNFCTagType() == KDCConstants.NFCTag.RFID)) {
				String nfc = kdcData.GetNFCData();

				if(nfc != null) {
					if(this.uniqueUhfData.containsKey(nfc)) return;

					this.uniqueUhfData.put(nfc, nfc);
				}
			}

			if (this.nfcDataReceivedListener != null) {
				if (this.nfcThread != null) {
					this.nfcThread.interrupt();
				}

				this.nfcThread = new NFCDataThread(this, kdcData);
				this.nfcThread.start();

				return;
			}

			break;
		case MSR:
			if (this.msrDataReceivedListener != null) {
				if (this.msrThread != null) {
					this.msrThread.interrupt();
				}

				this.msrThread = new MSRDataThread(this, kdcData);
				this.msrThread.start();

				return;
			}

			break;
		case GPS:
			if (this.gpsDataReceivedListener != null) {
				if (this.gpsThread != null) {
					this.gpsThread.interrupt();
				}

				this.gpsThread = new GPSDataThread(this, kdcData);
				this.gpsThread.start();

				return;
			}

			break;
		}

		// Types without a dedicated listener, and any other data type, go to the general listener.
		if(this.dataReceivedListener != null) {
			if (this.dataThread != null) {
				this.dataThread.interrupt();
			}

			this.dataThread = new DataThread(this, kdcData);
			this.dataThread.start();
		}
	}

	@Override
	public void onDeviceDataReceived(KPOSData kposData) {
		if(kposData.ParseData()) {
			if(this.posDataReceivedListener != null) {
				if (this.posThread != null) {
					this.posThread.interrupt();
				}

				this.posThread = new KPOSDataThread(this, kposData);
				this.posThread.start();
			}
		}
	}

	@Override
	public void onNoBarcodeDataReceived() {
		if(this.bIsSoftwareTrigger) {
			KDCData wedgeData = new KDCData();
			wedgeData._dataType = KDCConstants.DataType.BARCODE;

			this.onDeviceDataReceived(wedgeData);
		}
	}

	@Override
	public boolean isDecryptRequired() {
		return this.isDecryptEnabled;
	}

	@Override
	public byte[] requestDecryptKey() {
		return this.aesKey;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	/// Connection state handling
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void connectionNone() {
		if(this.configThread != null) {
			this.configThread.interrupt();
		}

		long start = System.currentTimeMillis();
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());

		this.notifyDisconnection();

		long end = System.currentTimeMillis();
		long diff = end - start;
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + diff + "ms");
	}

	/**
	 * Same as connectionNone, but also resets disconnectByUser.
	 */
	private void connectionLost() {
		if(this.configThread != null) {
			this.configThread.interrupt();
		}

		long start = System.currentTimeMillis();
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());

		this.notifyDisconnection();

		long end = System.currentTimeMillis();
		long diff = end - start;
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + diff + "ms");

		synchronized (this) {
			this.disconnectByUser = false;
		}
	}

	/**
	 * Unlike the other two handlers, leaves any running configThread alone.
	 */
	private void connectionFailed() {
		long start = System.currentTimeMillis();
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());

		this.notifyDisconnection();

		long end = System.currentTimeMillis();
		long diff = end - start;
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + diff + "ms");
	}

	/**
	 * signalAll must be called while the lock is held, otherwise Condition throws
	 * IllegalMonitorStateException. The finally block releases the lock even if signalling fails.
	 * connDone is set first, so connectSync() also ends for a signal sent before it waits.
	 */
	private void sendSignal(Lock lock, Condition condition) {
		lock.lock();

		try {
			connDone = true;
			condition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The agent handles the disconnection before the waiters are woken, and connectionAgent has to
	 * be set before any state handler runs.
	 */
	private void notifyDisconnection() {
		this.connectionAgent.handleDisconnection();
		this.sendSignal(this.connLock, this.connCond);
	}

	/**
	 * Package-private pass-through that does nothing without a connection.
	 */
	void enableSecureSocket(boolean bEnable) {
		if(this.connection != null) {
			this.connection.enableSecureSocket(bEnable);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	/// Data receiver thread
	///////////////////////////////////////////////////////////////////////////////////////////////
	private static class DataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData kdcData;

		DataThread(KDCReader reader, KDCData data) {
			this.wrReader = new WeakReference<>(reader);
			this.kdcData = data;
		}

		@Override
		public void run() {
			KDCReader reader = this.wrReader.get();

			if(reader == null) {
				return;
			}

			if(reader.dataReceivedListener != null) {
				reader.dataReceivedListener.DataReceived(this.kdcData);
			}

			reader.setEventFired(true);
		}
	}

	private static class BarcodeDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData kdcData;

		BarcodeDataThread(KDCReader reader, KDCData kdcData) {
			this.wrReader = new WeakReference<>(reader);
			this.kdcData = kdcData;
		}

		@Override
		public void run() {
			KDCReader reader = this.wrReader.get();

			if(reader == null) {
				return;
			}

			// Cleared before delivery, so a no-barcode notice arriving after this read does not
			// create an empty record.
			reader.bIsSoftwareTrigger = false;

			if(reader.barcodeDataReceivedListener != null) {
				reader.barcodeDataReceivedListener.BarcodeDataReceived(this.kdcData);
			}

			// A barcode that carries GPS data is also passed to the GPS listener on this same
			// thread, after the barcode listener has returned.
			if(kdcData._gpsData != null && reader.gpsDataReceivedListener != null) {
				reader.gpsDataReceivedListener.GPSDataReceived(kdcData);
			}

			reader.setEventFired(true);
		}
	}

	private static class NFCDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData kdcData;

		NFCDataThread(KDCReader reader, KDCData kdcData) {
			this.wrReader = new WeakReference<>(reader);
			this.kdcData = kdcData;
		}

		@Override
		public void run() {
			KDCReader reader = this.wrReader.get();
			if (reader == null) return;

			if (reader.nfcDataReceivedListener != null) {
				reader.nfcDataReceivedListener.NFCDataReceived(this.kdcData);
			}

			reader.setEventFired(true);
		}
	}

	private static class MSRDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData kdcData;

		MSRDataThread(KDCReader reader, KDCData kdcData) {
			this.wrReader = new WeakReference<>(reader);
			this.kdcData = kdcData;
		}

		@Override
		public void run() {
			KDCReader reader = this.wrReader.get();
			if (reader == null) return;

			if (reader.msrDataReceivedListener != null) {
				reader.msrDataReceivedListener.MSRDataReceived(this.kdcData);
			}

			reader.setEventFired(true);
		}
	}

	private static class GPSDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData kdcData;

		GPSDataThread(KDCReader reader, KDCData kdcData) {
			this.wrReader = new WeakReference<>(reader);
			this.kdcData = kdcData;
		}

		@Override
		public void run() {
			KDCReader reader = this.wrReader.get();
			if (reader == null) return;

			if (reader.gpsDataReceivedListener != null) {
				reader.gpsDataReceivedListener.GPSDataReceived(this.kdcData);
			}

			reader.setEventFired(true);
		}
	}
}
