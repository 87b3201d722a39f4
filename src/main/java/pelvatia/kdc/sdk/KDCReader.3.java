package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Wraps device commands as string codes sent through execCommand. It also receives
 * connection-state, scan, error and agent callbacks for the reader.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {

	private boolean bIsSoftwareTrigger = false;

	private KDCConnection connection = null;
	private KDCConnectionAgent connectionAgent = null;
	
	/**
	 * Written inside the synchronized block of disconnect before the connection is stopped, and
	 * passed to stop().
	 */
	private volatile boolean disconnectByUser = false;
	private UsbActionThread usbActionThread = null;

	private enum ReaderState {
		IDLE,
		READY
	};

	private KDCDevice<?> currentDevice = null;

	private final ReentrantLock connLock = new ReentrantLock();
	private final Condition connCond = connLock.newCondition();   // 'connLock' must be synced

	private ReaderState readerState = ReaderState.IDLE;

	public boolean IsConnected(){
		return (connection != null && connection.isConnected());
	}
	
	public boolean IsConnecting() {
		return (connection != null && connection.isConnecting());
	}

	/**
	 * Requires READY state in addition to a live connection. Being connected alone is not enough.
	 */
	public boolean IsKDCReaderAvailable(){
		return (connection != null && connection.isConnected() && this.readerState == ReaderState.READY);
	}

	public void Disconnect(){
		disconnect(false, true, true);
	}
	
	/**
	 * Every disconnect path runs through here. It stops the connection when it is connected or
	 * connecting, or when isFull is set even if neither holds. The device info cached on the
	 * connection is cleared so the next configure probes the device again.
	 */
	private void disconnect(boolean isFull, boolean forced, boolean disconnectByUser){
		int waitTime;

		synchronized(this){
			this.disconnectByUser = disconnectByUser;
			
			if (connection != null && (isFull || connection.isConnected() || connection.isConnecting())){
				connection.stop(this.disconnectByUser);
				connection.setCachedKDCDeviceInfo(null);
				waitTime = 1500;
			} else {
				waitTime = 750;
			}
		}

		// The sleep runs outside the synchronized block, so other synchronized calls on this
		// object are not blocked during the 1500 ms (after a stop) or 750 ms (nothing stopped)
		// pause. An interrupt ends the sleep early and the thread's interrupt flag is restored.
		try {
			Thread.sleep(waitTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
		kdcDeviceInfo = null;

		// Only forced disconnects interrupt a live usbActionThread and pass connLock/connCond to
		// sendSignal. A non-forced call leaves both alone.
		if (forced){
			if (usbActionThread != null && usbActionThread.isAlive())
				usbActionThread.interrupt();
			sendSignal(connLock, connCond);
		}
	}

	/**
	 * Identifies the attached device and prepares the agent. It returns true only when a known
	 * model is found. A cached KDCDeviceInfo with a known model skips all device queries. A cached
	 * one with an UNKNOWN model is dropped from the connection, so it is not reused.
	 */
	private boolean configureKDCReader(KDCConnection conn) {
		Log.i("KDCReader", "ConfigureKDCReader SDK V3.05.45");

		String sn = null;

		if (connectionAgent == null)
			return false;

		connectionAgent.clearBuffer();
		connectionAgent.setAgentListener(this);
		connectionAgent.setConnection(connection);

		if(connection != null) {
			kdcDeviceInfo = connection.getCachedKDCDeviceInfo();

			if(kdcDeviceInfo != null) {
				if(kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN) {
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo ");
					this.connectionAgent.initialize(this.kdcDeviceInfo, this.kdcSyncOptions);
					return true;
				} else {
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo but invalid.");
					connection.setCachedKDCDeviceInfo(null);
				}
			}
		}

		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "getSerialNumber");

		// Try up to 4 times to identify the device
		for(int i = 0; i < 4; i++){
			// Check if disconnected
			if(!conn.isConnected() || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)){
				Log.i("KDCReader", "isConnected: " + this.IsConnected() + " " + conn.isConnected() + " activate: " + (settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)));
				return false;
			}
			// Send serial number request command and parse the returned string
			sn = getSerialNumber();

			// An interrupt during a blocking command ends configuration at once, so a forced
			// disconnect does not wait out the remaining attempts.
			if(Thread.currentThread().isInterrupted()){
				return false;
			}

			if(sn != null){
				// Check if it is a valid serial number string
				if(Pattern.matches("^[0-9a-zA-Z]+", sn)){
					kdcDeviceInfo = new KDCDeviceInfo(sn);

					// Send model feature command and parse the returned string
					String str = GetModelFeatureString();

					if(Thread.currentThread().isInterrupted()){
						return false;
					}

					// Stop once the model is known
					if(kdcDeviceInfo.parseModelFeatureStr(str) || kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN){
						break;
					} else{
						Log.e("KDCReader", "Detected as unknown device");
					}
				} else{
					Log.e("KDCReader", "Invalid Serial Number: " + sn);
				}

				kdcDeviceInfo = null;
			}
		}

		if(kdcDeviceInfo != null && kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN){
			Log.i("KDCReader", "Found model name: " + kdcDeviceInfo.GetModelName() + " S/N: " + kdcDeviceInfo.GetSerialNumber());
			connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);

			// Non-POS devices get the full query sequence below. Each query is preceded by a
			// connection check, so a drop mid-sequence returns false instead of sending to a
			// closed link.
			if(!IsPOSSupported()){
				Log.i("KDCReader", "Non POS device");

				if(!conn.isConnected()){
					return false;
				}
				String ver = getFirmwareVersion();
				// A failed version query yields null, which is stored as "" so the info never
				// holds a null firmware version.
				if(ver == null) ver = "";
				kdcDeviceInfo.setFirmwareVersion(ver);

				if(!conn.isConnected()){
					return false;
				}
				SetDataFormat(KDCConstants.DataFormat.PACKET_DATA);

				if(kdcDeviceInfo.IsMSRIC()){
					if(!conn.isConnected()){
						return false;
					}
					kdcDeviceInfo.setMSRICAttached(IsMSRICModuleAttached());
				}

				if(kdcDeviceInfo.IsMSR() || kdcDeviceInfo.isMSRICAttached()){
					if(!conn.isConnected()){
						return false;
					}
					SetMSRDataType(KDCConstants.MSRDataType.PACKET);
				}

				kdcDeviceInfo.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);

				if(kdcDeviceInfo.IsNFC()){
					if(!conn.isConnected()){
						return false;
					}
					if(IsNFCInstalled()) {
						EnableNFCUIDOnly(true);
					}
				}

				// Check if UHF module is attached
				if(kdcDeviceInfo.IsUHF()){
					if(!conn.isConnected()){
						return false;
					}
					kdcDeviceInfo.setUHFAttached(IsUHFModuleAttached());

					// UHF data format and module type are read only when a module is actually
					// attached. Otherwise they are left unset.
					if(kdcDeviceInfo.isUHFAttached()){
						kdcDeviceInfo.setUhfDataFormat(GetUHFDataFormat());
						kdcDeviceInfo.setUhfModuleType(GetUHFModuleType());
					}
				}

				Log.i("KDCReader", "Non POS device init done");
			} else{
				Log.i("KDCReader", "POS device");
			}

			if(kdcDeviceInfo.IsBluetooth()){
				KDCDevice<?> currentDevice = getCurrentDevice();

				// The device cast is made only when the type string is "BLUETOOTH". Any other
				// current device, or none, records empty Bluetooth name, address and firmware. POS
				// devices also skip the Bluetooth firmware query.
				if(currentDevice != null && currentDevice.GetType().equals("BLUETOOTH")){
					BluetoothDevice device = (BluetoothDevice) currentDevice.GetDevice();

					kdcDeviceInfo.setBluetoothName(device.getName());
					kdcDeviceInfo.setBluetoothAddress(device.getAddress());

					if(!IsPOSSupported()){
						if(!conn.isConnected()){
							return false;
						}
						String version = GetBluetoothFirmwareVersion();
						kdcDeviceInfo.setBluetoothFirmware(version);
					}
				} else{
					kdcDeviceInfo.setBluetoothName("");
					kdcDeviceInfo.setBluetoothAddress("");
					kdcDeviceInfo.setBluetoothFirmware("");
				}
			}

			// On success the info is cached on the connection, so a later configure on the same
			// connection skips probing.
			if(connection != null){
				connection.setCachedKDCDeviceInfo(kdcDeviceInfo);
			}

			return true;
		}

		return false;
	}

	/**
	 * Unlike getSerialNumber, the status is not checked, so a failed command still returns
	 * whatever getResult holds.
	 */
	private String getFirmwareVersion(){
		KDCCommandResult result = execCommand(new KDCCommand("V"));
		return result.getResult();
	}

	/**
	 * Returns null when the command status is false, which the identify loop treats as a failed
	 * attempt.
	 */
	private String getSerialNumber(){
		KDCCommandResult result = execCommand(new KDCCommand("M"));

		if(result.getStatus()){
			return result.getResult();
		}

		return null;
	}

	/* ====================================================================
	 * Button Functions
	 * ==================================================================== */

	/**
	 * See also:
	 *          {@link #UnlockButtons(KDCConstants.ButtonLockType)}
	 *          {@link #LockButtons(pelvatia.kdc.sdk.KDCConstants.ButtonLockType)}
	 *
	 * @param bEnable - Enable/disable the button lock
	 * @return Operation result
	 */
	public boolean EnableButtonLock(boolean bEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GB", bEnable));
		return result.getStatus();
	}

	/**
	 *
	 * See also:
	 *          {@link #UnlockButtons(KDCConstants.ButtonLockType)}
	 *          {@link #LockButtons(pelvatia.kdc.sdk.KDCConstants.ButtonLockType)}
	 *
	 * @param bEnable - Enable/disable the scan button lock
	 * @return Operation result
	 */
	public boolean EnableScanButtonLock(boolean bEnable) {
		// The GNS argument is inverted: enabling the lock sends false. This matches LockButtons,
		// which sends 0 to lock, and UnlockButtons, which sends 1 to unlock.
		KDCCommandResult result = execCommand(new KDCCommand("GNS", !bEnable));
		return result.getStatus();
	}

	/**
	 * See also:
	 *          {@link #UnlockButtons(KDCConstants.ButtonLockType)}
	 *          {@link #EnableButtonLock(boolean)}
	 *          {@link #EnableScanButtonLock(boolean)}
	 *
	 * @param type Button lock type to lock
	 * @return Operation result
	 */
	public boolean LockButtons(KDCConstants.ButtonLockType type) {
		KDCCommandResult result = null;

		// Passing a null type makes the switch throw NullPointerException.
		switch (type) {
			case UP_DOWN_SCAN: {
				result = execCommand(new KDCCommand("GB", true));
				break;
			}

			case SCAN_BUTTON_ONLY: {
				result = execCommand(new KDCCommand("GNS", 0));
				break;
			}

			// Only the GNS result is returned. A failure of the preceding GB command is not
			// reported to the caller.
			case ALL_BUTTONS: {
				execCommand(new KDCCommand("GB", true));
				result = execCommand(new KDCCommand("GNS", 0));
				break;
			}
		}

		return (result != null && result.getStatus());
	}

	/**
	 * See also:
	 *          {@link #EnableButtonLock(boolean)}
	 *			{@link #EnableScanButtonLock(boolean)}
	 *          {@link #LockButtons(pelvatia.kdc.sdk.KDCConstants.ButtonLockType)}
	 *
	 * @param type Button lock type to unlock
	 * @return Operation result
	 */
	public boolean UnlockButtons(KDCConstants.ButtonLockType type) {
		KDCCommandResult result = null;

		switch (type) {
			case UP_DOWN_SCAN: {
				result = execCommand(new KDCCommand("GB", false));
				break;
			}

			case SCAN_BUTTON_ONLY: {
				result = execCommand(new KDCCommand("GNS", 1));
				break;
			}

			case ALL_BUTTONS: {
				execCommand(new KDCCommand("GB", false));
				result = execCommand(new KDCCommand("GNS", 1));
				break;
			}
		}

		return (result != null && result.getStatus());
	}

	/* ====================================================================
	 * Battery Info Functions
	 * ==================================================================== */

	/**
	 * Get battery level.
	 * <br />
	 * See also:
	 *          {@link #EnableDisplayConnectionStatus(boolean)}
	 *          {@link #IsDisplayConnectionStatusEnabled()}
	 *
	 * @return Battery level
	 */
	public int GetBatteryLevel() {
		KDCCommandResult result = execCommand(new KDCCommand("B"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	/* ====================================================================
	 * KDC Device Time Functions
	 * ==================================================================== */

	/**
	 * Set System Time
	 * <br />
	 * See also:
	 * {@link #GetTime()}
	 * {@link #SyncSystemTime()}
	 * {@link #ResetSystemTime()}
	 * @param date new system time
	 * @return Operation result
	 */
	public boolean SetTime(Date date) {
		KDCCommandResult result = execCommand(new KDCCommand("C", date));
		return result.getStatus();
	}

	/**
	 * Get System Time
	 * <br />
	 * See also:
	 * {@link #SetTime(Date)}
	 * {@link #SyncSystemTime()}
	 * {@link #ResetSystemTime()}
	 * @return System time
	 */
	public Date GetTime() {
		KDCCommandResult result = execCommand(new KDCCommand("c"));
		return KDCConverter.ToDateTime(result.getRawResult());
	}

	/**
	 * Synchronize system time with the one in the Android host
	 * <br />
	 * See also:
	 * {@link #SetTime(Date)}
	 * {@link #GetTime()}
	 * {@link #ResetSystemTime()}
	 * @return Operation result
	 */
	public boolean SyncSystemTime() {
		return SetTime(new Date(System.currentTimeMillis()));
	}

	/**
	 * Reset system time to '01-01-2000 00:00:00'
	 * <br />
	 * See also:
	 * {@link #SetTime(Date)}
	 * {@link #GetTime()}
	 * {@link #SyncSystemTime()}
	 * @return Operation result
	 */
	public boolean ResetSystemTime() {
		// Calendar.getInstance uses the default time zone, so the device gets local midnight.
		// set() does not clear milliseconds, so the current millisecond value carries over into
		// the Date.
		Calendar calendar = Calendar.getInstance();
		calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
		return SetTime(calendar.getTime());
	}

	/* ====================================================================
	 * General Functions
	 * ==================================================================== */

	/**
	 * Issue software trigger scan command (a.k.a remote trigger).
	 * <br />
	 * See also:
	 *          {@link #SoftwareTrigger(boolean)}
	 *
	 */
	public void SoftwareTrigger() {
		// Only this overload sets bIsSoftwareTrigger. The wakeup overload sends the same "D"
		// command without setting it.
		bIsSoftwareTrigger = true;
		execCommandNoWait(new KDCCommand("D"));
	}

	/**
	 * Issue software trigger scan command (a.k.a remote trigger).
	 * <br />
	 * See also:
	 *          {@link #SoftwareTrigger()}
	 *
	 * @param wakeup Wake up device from sleep mode
	 */
	public void SoftwareTrigger(boolean wakeup) {
		execCommandNoWait(new KDCCommand("D").setWakeupNeeded(wakeup));
	}

	/**
	 * Erase KDC memory.
	 *
	 * See also:
	 *          {@link #EraseLastData()}
	 * 			{@link #SetFactoryDefault()}
	 *
	 * @return Operation result
	 */
	public boolean EraseMemory() {
		// Erasing uses a 30000 ms wait time instead of the command default.
		KDCCommandResult result = execCommand(new KDCCommand("E").setWaitTime(30000));
		return result.getStatus();
	}

	/**
	 * Delete last stored scan data.
	 *
	 * See also:
	 *          {@link #EraseMemory()}
	 * 			{@link #SetFactoryDefault()}
	 *
	 * @return Operation result
	 */
	public boolean EraseLastData() {
		KDCCommandResult result = execCommand(new KDCCommand("e"));
		return result.getStatus();
	}

	/**
	 * Reset KDC to factory defaults
	 * <br />
	 * See also:
	 *          {@link #EraseMemory()}
	 *          {@link #EraseLastData()}
	 *
	 * @return Operation result
	 */
	public boolean SetFactoryDefault() {
		// Factory reset uses a 60000 ms wait time.
		KDCCommandResult result = execCommand(new KDCCommand("F").setWaitTime(60000));
		return result.getStatus();
	}

	/**
	 * Get memory left as reported by the KDC device.
	 * <br />
	 * See also:
	 *          {@link #GetCurrentDBMemorySize()}
	 *
	 * @return Memory left
	 */
	public int GetMemoryLeft() {
		KDCCommandResult result = execCommand(new KDCCommand("GnS1"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * See also: {@link #SetSleepTimeout}
	 *
	 * @return :: An instance of {@link KDCConstants.SleepTimeout SleepTimeout}
	 */
	public KDCConstants.SleepTimeout GetSleepTimeout() {
		KDCCommandResult result = execCommand(new KDCCommand("GnTG"));
		return KDCConstants.SleepTimeout.GetSleepTimeout(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * See also: {@link #GetSleepTimeout()}
	 *
	 * @param timeout
	 * @return Operation result
	 */
	public boolean SetSleepTimeout(KDCConstants.SleepTimeout timeout) {
		KDCCommandResult result = execCommand(new KDCCommand("GnTS", timeout.GetValue()).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 *
	 * See also: {@link #SetHIDAutoLockTime(KDCConstants.HIDAutoLockTime)}
	 *
	 * @return :: An instance of {@link KDCConstants.HIDAutoLockTime HIDAutoLockTime}
	 */
	public KDCConstants.HIDAutoLockTime GetHIDAutoLockTime() {
		KDCCommandResult result = execCommand(new KDCCommand("GHTG"));
		return KDCConstants.HIDAutoLockTime.GetHIDAutoLockTime(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * See also: {@link #GetHIDAutoLockTime()}
	 *
	 * @param time
	 * @return
	 */
	public boolean SetHIDAutoLockTime(KDCConstants.HIDAutoLockTime time) {
		KDCCommandResult result = execCommand(new KDCCommand("GHTS", time.GetValue()).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 * See also: {@link #SetHIDKeyboard(KDCConstants.HIDKeyboard)}
	 *
	 * @return :: An instance of {@link KDCConstants.HIDKeyboard HIDKeyboard}
	 */
	public KDCConstants.HIDKeyboard GetHIDKeyboard() {
		KDCCommandResult result = execCommand(new KDCCommand("GHKG"));
		return (KDCConstants.HIDKeyboard.GetHIDKeyboard(KDCConverter.ToInt32(result.getRawResult())));
	}

	/**
	 * See also: {@link #GetHIDKeyboard()}
	 *
	 * @param keyboard
	 * @return
	 */
	public boolean SetHIDKeyboard(KDCConstants.HIDKeyboard keyboard) {
		KDCCommandResult result = execCommand(new KDCCommand("GHKS", keyboard.GetValue()).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 * See also: {@link #SetHIDInitialDelay(KDCConstants.HIDInitialDelay)}
	 *
	 * @return :: An instance of {@link KDCConstants.HIDInitialDelay HIDInitialDelay}
	 */
	public KDCConstants.HIDInitialDelay GetHIDInitialDelay() {
		KDCCommandResult result = execCommand(new KDCCommand("GndBG"));
		return KDCConstants.HIDInitialDelay.GetHIDInitialDelay(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * See also: {@link #GetHIDInitialDelay()}
	 *
	 * @param delay
	 * @return
	 */
	public boolean SetHIDInitialDelay(KDCConstants.HIDInitialDelay delay) {
		KDCCommandResult result = execCommand(new KDCCommand("GndBS", delay.GetValue()).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 * See also: {@link #SetHIDInterDelay(KDCConstants.HIDInterDelay)}
	 *
	 * @return :: An instance of {@link KDCConstants.HIDInterDelay HIDInterDelay}
	 */
	public KDCConstants.HIDInterDelay GetHIDInterDelay() {
		KDCCommandResult result = execCommand(new KDCCommand("GndCG"));
		return KDCConstants.HIDInterDelay.GetHIDInterDelay(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * See also: {@link #GetHIDInterDelay()}
	 *
	 * @param delay
	 * @return
	 */
	public boolean SetHIDInterDelay(KDCConstants.HIDInterDelay delay) {
		KDCCommandResult result = execCommand(new KDCCommand("GndCS", delay.GetValue()).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 * See also: {@link #SetHIDControlCharacter(KDCConstants.HIDControlCharacter)}
	 *
	 * @return :: An instance of {@link KDCConstants.HIDControlCharacter HIDControlCharacter}
	 */
	public KDCConstants.HIDControlCharacter GetHIDControlCharacter() {
		KDCCommandResult result = execCommand(new KDCCommand("GnCG"));
		return KDCConstants.HIDControlCharacter.GetHIDControlCharacter(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * See also: {@link #GetHIDControlCharacter()}
	 *
	 * @param character
	 * @return
	 */
	public boolean SetHIDControlCharacter(KDCConstants.HIDControlCharacter character) {
		// The enum's ordinal is sent rather than a GetValue code, so reordering
		// HIDControlCharacter constants changes what reaches the device.
		KDCCommandResult result = execCommand(new KDCCommand("GnCS", character.ordinal()).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 * See also: {@link #IsDisplayConnectionStatusEnabled()}
	 *
	 * @param bEnable
	 * @return
	 */
	public boolean EnableDisplayConnectionStatus(boolean bEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GC", bEnable));
		return result.getStatus();
	}

	/**
	 * See also: {@link #EnableDisplayConnectionStatus(boolean)}
	 *
	 * @return :: Is display connection status message enabled?
	 */
	public boolean IsDisplayConnectionStatusEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GC2"));
		return KDCConverter.ToBoolean(result.getRawResult(),'1');
	}

	/**
	 * See also: {@link #EnableButtonLock(boolean)}
	 *
	 * @param bLock
	 * @return
	 */
	public boolean LockDateTimeSetting(boolean bLock) {
		KDCCommandResult result = execCommand(new KDCCommand("GD", bLock));
		return result.getStatus();
	}

	/**
	 * See also: {@link KDCConstants.OperationMode}
	 *
	 * @return :: An instance of {@link KDCConstants.OperationMode}
	 */
	public KDCConstants.OperationMode GetKDCMode() {
		KDCCommandResult result = execCommand(new KDCCommand("GKG"));
		return KDCConstants.OperationMode.GetOperationMode(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * See also: {@link KDCConstants.OperationMode}
	 *
	 * @param mode
	 * @return
	 */
	public boolean SetKDCMode(KDCConstants.OperationMode mode) {
		KDCCommandResult result = execCommand(new KDCCommand("GKS", mode.GetMode()).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 * See also: {@link #EnableMenuBarcodeState(boolean)}
	 *
	 * @return
	 */
	public boolean IsMenuBarcodeStateEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GnBG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * See also: {@link #IsMenuBarcodeStateEnabled()}
	 *
	 * @param bEnable
	 * @return
	 */
	public boolean EnableMenuBarcodeState(boolean bEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GnBS", bEnable));
		return result.getStatus();
	}

	/**
	 * See also: {@link #GetMemoryLeft()}
	 *
	 * @return
	 */
	public int GetCurrentDBMemorySize() {
		KDCCommandResult result = execCommand(new KDCCommand("GFM"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * See also: {@link #IsEnterKeyFunctionEnabled()}
	 *
	 * @param bEnable
	 * @return
	 */
	public boolean EnableEnterKeyFunction(boolean bEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GESE", bEnable));
		return result.getStatus();
	}

	/**
	 * See also: {@link #EnableEnterKeyFunction(boolean)}
	 *
	 * @return
	 */
	public boolean IsEnterKeyFunctionEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GEGE"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * See also: {@link #IsExtendKeypadEnabled()}
	 *
	 * @param bEnable
	 * @return
	 */
	public boolean EnableExtendKeypad(boolean bEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GESX", bEnable));
		return result.getStatus();
	}

	/**
	 * See also: {@link #EnableExtendKeypad(boolean)}
	 *
	 * @return
	 */
	public boolean IsExtendKeypadEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GEGX"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * See also: {@link #IsKeypadEnabled()}
	 *
	 * @param bEnable
	 * @return
	 */
	public boolean EnableKeypad(boolean bEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GkNS", bEnable));
		return result.getStatus();
	}

	/**
	 * See also: {@link #EnableKeypad(boolean)}
	 *
	 * @return
	 */
	public boolean IsKeypadEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GkNG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * See also: {@link #IsMFiEnabled()}
	 *
	 * @param bEnable
	 * @return
	 */
	public boolean EnableMFiMode(boolean bEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GfS", bEnable));
		return result.getStatus();
	}

	/**
	 * See also: {@link #EnableMFiMode(boolean)}
	 *
	 * @return
	 */
	public boolean IsMFiEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GfG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	public boolean IsMFiAuthChipInstalled() {
		KDCCommandResult result = execCommand(new KDCCommand("bTi"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sends the same "GC" command as EnableDisplayConnectionStatus, so both calls have the same
	 * effect.
	 */
	public boolean EnablePortConnectionStatusMessage(boolean bEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GC", bEnable));
		return result.getStatus();
	}

	/**
	 * See also: {@link #SetMemoryConfiguration(KDCConstants.MemoryConfiguration)}
	 *
	 * @return :: An instance of {@link KDCConstants.MemoryConfiguration MemoryConfiguration}
	 */
	public KDCConstants.MemoryConfiguration GetMemoryConfiguration() {
		// Without flash support the device is not queried, and the fixed MEMORY_0P5M_3P5M
		// configuration is returned.
		if (this.IsFlashSupported() == false)
			return KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;

		KDCCommandResult result = execCommand(new KDCCommand("GFCG"));
		return KDCConstants.MemoryConfiguration.GetMemoryConfiguration(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * See also: {@link #GetMemoryConfiguration()}
	 *
	 * @param config
	 * @return
	 */
	public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration config) {
		// The operands are checked in order, so no command is sent without flash support or with a
		// null config. The GFCC confirmation must succeed before GFCS is sent.
		if (this.IsFlashSupported() && config != null && this.confirmMemoryConfigurationChange()) {
			KDCCommandResult result = execCommand(new KDCCommand("GFCS", config.GetValue()).setTerminator("#"));
			return result.getStatus();
		} else {
			return false;
		}
	}

	/**
	 * See also: {@link #SetMemoryConfiguration(KDCConstants.MemoryConfiguration)}
	 *
	 * @return
	 */
	private boolean confirmMemoryConfigurationChange() {
		KDCCommandResult result = execCommand(new KDCCommand("GFCC"));
		return result.getStatus();
	}

	/**
	 * See also: {@link #IsScrollingEnabled()}
	 *
	 * @param bEnable :: A boolean flag
	 * @return
	 */

	public boolean EnableDisplayScroll(boolean bEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GL", bEnable));
		return result.getStatus();
	}

	/**
	 * See also: {@link #EnableDisplayScroll(boolean)}
	 *
	 * @return :: A boolean reflecting current scrolling status
	 */
	public boolean IsScrollingEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GL2"));
		return KDCConverter.ToBoolean(result.getRawResult(),'1');
	}

	/**
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean SetDisplayPosition(int x, int y) {
		// X and Y are sent as hex strings separated by ';'
		KDCCommandResult result = execCommand(new KDCCommand("GM", Integer.toHexString(x) + ";" + Integer.toHexString(y)).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 *
	 * @return
	 */
	public boolean ClearDisplay() {
		KDCCommandResult result = execCommand(new KDCCommand("GMC0"));
		return result.getStatus();
	}

	/**
	 *
	 * @param index
	 * @return
	 */
	public boolean DisplayBitmap(int index) {
		KDCCommandResult result = execCommand(new KDCCommand("GMd", index).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 *
	 * @param index
	 * @return
	 */
	public boolean DisplayBitmapWithClearScreen(int index) {
		KDCCommandResult result = execCommand(new KDCCommand("GMD", index).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 *
	 * @param fontSize
	 * @return
	 */
	public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize) {
		// The ordinal is sent, so the declaration order of FontSize constants must match the
		// device's size codes.
		KDCCommandResult result = execCommand(new KDCCommand("GMf", fontSize.ordinal()).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 *
	 * @param duration
	 * @return
	 */
	public boolean SetDisplayMessageDuration(int duration) {
		KDCCommandResult result = execCommand(new KDCCommand("GMS", duration).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 *
	 * @param attribute
	 * @return
	 */
	public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute attribute) {
		KDCCommandResult result = execCommand(new KDCCommand("GMR", attribute == KDCConstants.MessageTextAttribute.REVERSE_TEXT).setTerminator("#"));
		return result.getStatus();
	}

	/**
	 *
	 * @param text
	 * @return
	 */
	public boolean SetDisplayMessage(String text) {
		KDCCommandResult result = execCommand(new KDCCommand("GMT", text));
		return result.getStatus();
	}

	/**
	 *
	 * @param data
	 * @return
	 */
	public boolean SetDisplayMessage(byte[] data) {
		// The raw bytes are appended to "GMT" and sent without a terminator. Null or empty data
		// returns false without sending anything.
		byte[] command = "GMT".getBytes();
		if (data == null || data.length == 0){
			return false;
		}

		byte[] b_result = new byte[command.length + data.length];
		System.arraycopy(command, 0, b_result, 0, command.length);
		System.arraycopy(data, 0, b_result, command.length, data.length);

		KDCCommandResult result = execCommandWoTerminator(new KDCCommand(b_result));
		return result.getStatus();
	}

	/**
	 *
	 * @param text
	 * @return
	 */
	public String SetDisplayMessageAndGetUserConfirmation(String text) {
		// Sent without a terminator and with a 60000 ms wait time. The returned string is the
		// device's reply.
		KDCCommandResult result = execCommandWoTerminator(new KDCCommand("GMQ", text).setWaitTime(60000));
		return result.getResult();
	}

	/**
	 *
	 * @param data
	 * @return
	 */
	public String SetDisplayMessageAndGetUserConfirmation(byte[] data) {
		// Null or empty data returns null without sending. Otherwise "GMQ" plus the data is sent
		// unterminated, with a 60000 ms wait time for the user's reply.
		byte[] command = "GMQ".getBytes();
		if (data == null || data.length == 0){
			return null;
		}

		byte[] b_result = new byte[command.length + data.length];
		System.arraycopy(command, 0, b_result, 0, command.length);
		System.arraycopy(data, 0, b_result, command.length, data.length);

		KDCCommandResult result = execCommandWoTerminator(new KDCCommand(b_result).setWaitTime(60000));
		return result.getResult();
	}

	/**
	 * Null until configureKDCReader identifies a device. Every disconnect clears it after the
	 * wait.
	 */
	private KDCDeviceInfo kdcDeviceInfo = null;

	private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();

	/**
	 * Access to setting elements of SDK.
	 */
	private final KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
}
