/*
 * Turns public calls into commands for a connected scanner and returns the parsed replies. Setting
 * and test methods build text KDCCommand objects from a command string, an optional value and
 * sometimes a "#" terminator, and return a status, boolean, integer or enum. The _POS methods
 * build binary KPOSCommand objects from a two-byte command code plus packed data bytes, and return
 * the device's result code or a filled KPOSResult. Both kinds go through the overloaded
 * execCommand. DownloadFirmware is the only method that replaces connectionAgent: it installs a
 * download agent for the transfer and a fresh device agent afterwards, building both from
 * connection, kdcDeviceInfo and kdcSyncOptions.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Implements the observer and agent listener interfaces so this object can be passed as the agent
 * listener; DownloadFirmware registers it on each agent it creates.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {

    /**
     * Current agent for commands. DownloadFirmware replaces it twice, first with a download agent
     * and then with a new KDCConnectionDeviceAgent, so a reference taken before a download no
     * longer matches this field afterwards.
     */
    private KDCConnectionAgent connectionAgent;
	/**
	 * Held weakly and starts with a null referent, so get() returns null until a context is set,
	 * and again once the context is collected; that value is what new agents receive.
	 */
	private WeakReference<Context> wrContext = new WeakReference<>(null);
    /**
     * Connection handed to every agent DownloadFirmware builds; doWakeupTest also checks it for
     * null and for whether wake-up is needed.
     */
    private KDCConnection connection;
	private KDCDeviceInfo kdcDeviceInfo;
	/**
	 * Starts as a default instance, so agents get non-null sync options even when none were set.
	 */
	private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();
	/**
	 * Final; doWakeupTest asks it whether the ACTIVATED setting exists.
	 */
	private final KDCReaderSettingManager settingManager = new KDCReaderSettingManager();

	/***
	 * Download firmware to device
	 * NOTE: callbacks will be invoked, which should be handled by the host application for download status checking
	 *
	 * @param downloadType download type
	 * @param fileData      binary firmware file
	 * @param listener      delegate to receive download progress and error information while downloading
	 */
	public void DownloadFirmware(KDCConstants.DownloadType downloadType, byte[] fileData, KDCDownloadListener listener) {
		// validate input parameter
		KDCFirmwareValidator validator = new KDCFirmwareValidator();
		// These checks run before anything is sent: a null type, null data or data the validator
		// rejects all report 62978. A null listener means the failure is silent.
		if (downloadType == null || fileData == null || !validator.validate(fileData)) {
			if (listener != null) {
				listener.onError(62978);
			}
			return;
		}

		// validate agent type
		if (!(connectionAgent instanceof KDCConnectionDeviceAgent)) {
			// Downloads start only from the regular device agent, so a call before an agent is
			// set, or while a download agent is installed, reports 62977 instead.
			if (listener != null) {
				listener.onError(62977);
			}
			return;
		}

		// The validated data is replaced by what getFirmware extracts from it, and every
		// downloader below receives this extracted form.
		fileData = validator.getFirmware(fileData);
		KDCDownloader downloader = null;

		switch (downloadType) {
			case KDC_FIRMWARE:
				// The version strings are read here, while the device agent is still installed,
				// because the agent is swapped only after the switch.
				String versionString = GetKDCFirmwareVersion(true);
				String bootVersionString = GetBootloaderVersion();
				downloader = new KDCFirmwareDownloader(versionString, bootVersionString);
				break;
			case INTERFACE_FIRMWARE:
				downloader = new AtmegaDownloader();
				break;
			case POWER_DELIVERY_FIRMWARE:
				downloader = new CCGDownloader();
				break;
			case KDC_FIRMWARE_V2:
				// One V2 downloader class covers several targets through a numeric argument (0, 1,
				// 2 and 128 here). Any type the switch does not handle leaves downloader null.
				downloader = new KDCFirmwareDownloaderV2(0);
				break;
			case BLE_FIRMWARE_V2:
				downloader = new KDCFirmwareDownloaderV2(1);
				break;
			case UHF_FIRMWARE_V2:
				byte[] temp = null;
				try {
					// UHF data is converted from hex to binary and unboxed into a byte array. An
					// empty conversion or an IndexOutOfBoundsException leaves downloader null,
					// which reports 62978 below instead of sending anything.
					ArrayList<Byte> convertedData = KDCConverter.ConvertHexToBinary(fileData);
					if (!convertedData.isEmpty()) {
						temp = new byte[convertedData.size()];
						int index = 0;
						for (byte b : convertedData) {
							temp[index++] = b;
						}

						fileData = temp;
						downloader = new KDCFirmwareDownloaderV2(2);
					}
				} catch (IndexOutOfBoundsException ex) {
					ex.printStackTrace();
				}
				break;
			case BOOTLOADER_FIRMWARE_V2:
				downloader = new KDCFirmwareDownloaderV2(128);
				break;
		}

		if (downloader != null) {
			// The V2 downloader needs the V2 download agent and the others need the plain download
			// agent. Both are set up with the same device info, sync options and connection as the
			// device agent, and report back to this reader.
			if (downloader instanceof KDCFirmwareDownloaderV2) {
				connectionAgent = new KDCConnectionDownloadV2Agent(wrContext.get());
			} else {
				connectionAgent = new KDCConnectionDownloadAgent(wrContext.get());
			}
			connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
			connectionAgent.setConnection(connection);
			connectionAgent.setAgentListener(this);

			// The downloader sends through this agent and reports progress and errors to the
			// caller's listener, which may be null.
			downloader.setConnectionAgent(connectionAgent);
			downloader.setDownloadListener(listener);

			// start download
			downloader.downloadToDevice(fileData);
			// dispose is called as soon as downloadToDevice returns. A new device agent then
			// replaces the download agent, so commands issued after this method take the normal
			// path again.
			downloader.dispose();

			// restore the regular device agent after the download
			connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
			connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
			connectionAgent.setConnection(connection);
			connectionAgent.setAgentListener(this);
		} else {
			// Reached when no downloader was chosen, either for an unhandled type or after a
			// failed UHF conversion.
			if (listener != null) {
				listener.onError(62978);
			}
		}
	}


	/***
	 * Check whether the V2 download is supported, using the "Ix" command.
	 */
	public boolean IsDownloadV2Supported() {
		final KDCCommand kdcCommand = new KDCCommand("Ix");
		// Returns the command status for "Ix"; the reply body is not examined.
		KDCCommandResult result = this.execCommand(kdcCommand);
		return result.getStatus();
	}

	/***
	 * Get test data size
	 *
	 * @return test data size
	 */
	public KDCConstants.TestDataSize GetTestDataSize() {
		KDCCommand cmd = new KDCCommand("GoBG");
		KDCCommandResult result = execCommand(cmd);
		// The raw reply is converted to an int and used as an index into TestDataSize.
		return KDCConstants.TestDataSize.getTestDataSizeByIndex(KDCConverter.ToInt32(result.getRawResult()));
	}

	/***
	 * Set test data size
	 *
	 * @param testDataSize test data size
	 * @return true - success, false - failure
	 */
	public boolean SetTestDataSize(KDCConstants.TestDataSize testDataSize) {
		// Sends the enum ordinal with a "#" terminator, so reordering the TestDataSize constants
		// changes the value written.
		final KDCCommand kdcCommand = new KDCCommand("GoBS", testDataSize.ordinal()).setTerminator("#");
		KDCCommandResult result = this.execCommand(kdcCommand);

		return result.getStatus();
	}

	/***
	 * Read test data from the device
	 *
	 * @return test data, or null on failure
	 */
	public String ReadTestData() {
		// Uses a wait time of 10000 and skips the wake-up step. A failed status gives null rather
		// than a partial result.
		final KDCCommand kdcCommand = new KDCCommand("GoBP").setWaitTime(10000).setWakeupNeeded(false);
		KDCCommandResult result = this.execCommand(kdcCommand);

		return result.getStatus() ? result.getResult() : null;
	}
	/***
	 * Run a wake-up test through the device agent.
	 * The test only runs when the connection needs wake-up and auto sleep is activated.
	 **/
	public WakeResult doWakeupTest(int wakeupDelay, int testCount, int timeoutThreshold) {
		// Each field is read once into a local, so the checks and the call below use the same
		// objects. The test runs only when the connection needs wake-up, the ACTIVATED setting is
		// present and the regular device agent is installed.
		KDCConnection connection = this.connection;
		if (connection != null && connection.isWakeupNeeded()
				&& settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
			KDCConnectionAgent connectionAgent = this.connectionAgent;
			if (connectionAgent instanceof KDCConnectionDeviceAgent) {
				return ((KDCConnectionDeviceAgent) connectionAgent).doWakeupTest(wakeupDelay, testCount, timeoutThreshold);
			}
		}

		// Any unmet condition ends here with a newly built WakeResult, never null.
		return new WakeResult();
	}

	/***
	 * Get status for "aging test" option
	 *
	 * @return true - enable, false - disable
	 */
	public boolean IsAgingTestEnabled() {
		final KDCCommand kdcCommand = new KDCCommand("GyZSG");
		KDCCommandResult result = this.execCommand(kdcCommand);

		// The raw reply bytes, converted with ToBoolean, decide the result; the command status is
		// not consulted.
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/***
	 * Set "aging test" option
	 *
	 * @param isEnable aging test flag
	 * @return true - success, false - failure
	 */
	public boolean EnableAgingTest(boolean isEnable) {
		// The boolean is passed as the command value, and no terminator is set, unlike the integer
		// setters.
		final KDCCommand kdcCommand = new KDCCommand("GyZSS", isEnable);
		KDCCommandResult result = this.execCommand(kdcCommand);

		return result.getStatus();
	}

	/***
	 * Get aging test mode
	 *
	 * @return aging test mode
	 */
	public KDCConstants.AgingTestMode GetAgingTestMode() {
		final KDCCommand kdcCommand = new KDCCommand("GyZMG");
		KDCCommandResult result = this.execCommand(kdcCommand);

		// Unlike TestDataSize, the mode is looked up by its raw value rather than by position.
		return KDCConstants.AgingTestMode.getAgingTestModeByRawValue(KDCConverter.ToInt32(result.getRawResult()));
	}

	/***
	 * Set aging test mode
	 *
	 * @param ageTestMode aging test mode
	 * @return true - success, false - failure
	 */
	public boolean SetAgingTestMode(KDCConstants.AgingTestMode ageTestMode) {
		// Writes the mode's GetValue, the same raw value that GetAgingTestMode looks up, followed
		// by a "#" terminator.
		final KDCCommand kdcCommand = new KDCCommand("GyZMS", ageTestMode.GetValue()).setTerminator("#");
		KDCCommandResult result = this.execCommand(kdcCommand);

		return result.getStatus();
	}

	/***
	 * Get interval for aging test
	 *
	 * @return interval for aging test
	 */
	public int GetAgingTestInterval() {
		final KDCCommand kdcCommand = new KDCCommand("GyZTG");
		KDCCommandResult result = this.execCommand(kdcCommand);

		// The interval reply is converted with ToInt32Ex rather than ToInt32.
		return KDCConverter.ToInt32Ex(result.getRawResult());
	}

	/***
	 * Set interval for aging test
	 *
	 * @param interval interval for aging test
	 * @return true - success, false - failure
	 */
	public boolean SetAgingTestInterval(int interval) {
		// The interval is written as given; no range check happens here.
		final KDCCommand kdcCommand = new KDCCommand("GyZTS", interval).setTerminator("#");
		KDCCommandResult result = this.execCommand(kdcCommand);

		return result.getStatus();
	}

	/***
	 * Get status of "sleep mode"
	 *
	 * @return true - enable, false - disable
	 */
	public boolean IsImmediateSleepAfterScanEnabled() {
		final KDCCommand kdcCommand = new KDCCommand("GySG");
		KDCCommandResult result = this.execCommand(kdcCommand);

		// Same pattern as IsAgingTestEnabled: the raw reply is converted with ToBoolean.
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/***
	 * Set "sleep mode"
	 *
	 * @param isEnable sleep mode flag
	 * @return true - success, false - failure
	 */
	public boolean EnableImmediateSleepAfterScan(boolean isEnable) {
		final KDCCommand kdcCommand = new KDCCommand("GySS", isEnable);
		KDCCommandResult result = this.execCommand(kdcCommand);

		return result.getStatus();
	}

	/*********************** KPOS commands ***********************/

	public int SoftwareTrigger_POS() {
		// Most _POS methods start this way: a nonzero code from checkExecCondition is returned as
		// is, and nothing is sent.
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		// The command code is packed into two bytes by To2ByteArray; this command carries no data
		// bytes.
		byte[] cmdByte = KDCConverter.To2ByteArray((short) 16651);
		KPOSCommand cmd = new KPOSCommand(cmdByte);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int EnableNFC_POS() {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17923);
		// Enabling NFC sends four zero data bytes, while disabling sends none.
		byte[] cmdData = {0x00, 0x00, 0x00, 0x00};
		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int DisableNFC_POS() {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17924);
		KPOSCommand cmd = new KPOSCommand(cmdByte);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int EnableMSR_POS() {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17921);
		// One zero data byte goes with this enable command.
		byte[] cmdData = {0x00};
		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int DisableMSR_POS() {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17922);
		KPOSCommand cmd = new KPOSCommand(cmdByte);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int EnableCardReader_POS(short cardReaderType) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17925);
		// Only the low byte of cardReaderType is sent, so 0x0105 goes out as 0x05.
		byte[] cmdData = {(byte) (cardReaderType & 0xFF)};
		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int DisableCardReader_POS(short cardReaderType) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17926);
		byte[] cmdData = {(byte) (cardReaderType & 0xFF)};
		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int ReadCard_POS(short cardReaderType, short timeout) {
		// The public call fixes the read option at 0.
		return this.readCard_POS(cardReaderType, (short) 0, timeout);
	}

	private int readCard_POS(short cardReaderType, short readOption, short timeout) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 20483);
		// Data is reader type, read option, then the timeout with its high byte first; a timeout
		// of 300 becomes 0x01, 0x2C.
		byte[] cmdData = {(byte) (cardReaderType & 0xFF), (byte) (readOption & 0xFF), (byte) (timeout >> 8 & 0xFF), (byte) (timeout & 0xFF)};
		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int CancelReadCard_POS(short cardReaderType) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 20484);
		byte[] cmdData = {(byte) (cardReaderType & 0xFF)};
		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int SelectEMVApplication_POS(short appIndex) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 20494);
		// appIndex is cut to its low byte.
		byte[] cmdData = {(byte) (appIndex & 0xFF)};
		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	/* Start EMV transaction */

	public int InitiateEMVTransaction_POS(short transactionType, short cardReaderType, short expMonth, int amount, int amountOther, short currencyCode) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 20495);

		// Twelve bytes: transaction type, reader type and expMonth at 0 to 2, amount at 3 to 6,
		// amountOther at 7 to 10, and the low byte of currencyCode at 11.
		byte[] cmdData = new byte[3 + 4 + 4 + 1];
		cmdData[0] = (byte) (transactionType & 0xFF);
		cmdData[1] = (byte) (cardReaderType & 0xFF);
		cmdData[2] = (byte) (expMonth & 0xFF);
		// The byte order inside each four-byte amount is whatever To4ByteArray produces.
		System.arraycopy(KDCConverter.To4ByteArray(amount), 0, cmdData, 3, 4);
		System.arraycopy(KDCConverter.To4ByteArray(amountOther), 0, cmdData, 7, 4);
		cmdData[11] = (byte) (currencyCode & 0xFF);

		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int SelectApplicationAndInitiateEMVTransaction_POS(short appIndex, short transactionType, short cardReaderType, short expMonth, int amount, int amountOther, short currencyCode) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 20489);

		// Same layout as InitiateEMVTransaction_POS shifted by one, with appIndex in front: 13
		// bytes, ending with the currency at index 12.
		byte[] cmdData = new byte[1 + 3 + 4 + 4 + 1];
		cmdData[0] = (byte) (appIndex & 0xFF);
		cmdData[1] = (byte) (transactionType & 0xFF);
		cmdData[2] = (byte) (cardReaderType & 0xFF);
		cmdData[3] = (byte) (expMonth & 0xFF);
		System.arraycopy(KDCConverter.To4ByteArray(amount), 0, cmdData, 4, 4);
		System.arraycopy(KDCConverter.To4ByteArray(amountOther), 0, cmdData, 8, 4);
		cmdData[12] = (byte) (currencyCode & 0xFF);

		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int ReplyEMVTransaction_POS(KPOSEMVTagList tlvList) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 20490);

		// A null list gives a length of zero, so the data is just two zero bytes.
		short tlvLength = 0;

		if (tlvList != null) {
			tlvLength = tlvList.GetLength();
		}

		byte[] cmdData = new byte[2 + tlvLength];
		// The length prefix is high byte first and is followed by the TLV bytes; a 260-byte list
		// gives 0x01, 0x04 and a 262-byte buffer.
		cmdData[0] = (byte) (tlvLength >> 8 & 0xFF);
		cmdData[1] = (byte) (tlvLength & 0xFF);
		if (tlvLength > 0) {
			System.arraycopy(tlvList.GetTLVs(), 0, cmdData, 2, tlvLength);
		}

		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	/* End EMV transaction data */

	public int EnterPIN_POS(String encryptedPinBlock, short pinInputType, short pinKeyIndex, short timeout) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		// The PIN block is sent as ASCII bytes with a one-byte length. A null block sends a zero
		// length and no PIN bytes.
		int len = 0;
		byte[] pin = null;
		byte[] cmdByte = KDCConverter.To2ByteArray((short) 20485);
		if (encryptedPinBlock != null) {
			len = encryptedPinBlock.length();
			pin = new byte[len];
			Arrays.fill(pin, (byte) 0);
			try {
				// If getBytes throws, pin stays the zero-filled array of the string's length, so
				// zeros are sent in its place.
				pin = encryptedPinBlock.getBytes("US-ASCII");
			} catch (Exception e) {
				e.printStackTrace();
				Arrays.fill(pin, (byte) 0);
			}
		}

		// Layout is input type, key index, a two-byte timeout with its high byte first, the length
		// at index 4, and the PIN from index 5 on; a 16-character block gives 21 bytes.
		byte[] cmdData = new byte[1 + 1 + 2 + 1 + len];
		Arrays.fill(cmdData, (byte) 0);

		cmdData[0] = (byte) (pinInputType & 0xFF);
		cmdData[1] = (byte) (pinKeyIndex & 0xFF);
		cmdData[2] = (byte) (timeout >> 8 & 0xFF);
		cmdData[3] = (byte) (timeout & 0xFF);
		// The length is cast to a byte, so only lengths up to 255 are carried unchanged.
		cmdData[4] = (byte) (len);
		if (len != 0) {
			System.arraycopy(pin, 0, cmdData, 5, pin.length);
		}

		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int CancelEnterPIN_POS() {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 20486);
		KPOSCommand cmd = new KPOSCommand(cmdByte);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public KPOSResult GetDeviceStatus_POS() {
		// On a failed precondition the returned KPOSResult carries that code and no other fields.
		KPOSResult result = new KPOSResult();
		int resultCode = this.checkExecCondition();
		if (resultCode != 0) {
			result.setResultCode(resultCode);
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17952);
		KPOSCommand cmd = new KPOSCommand(cmdByte);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		byte[] resultArray = cmdResult.getRawResult();
		// A missing reply, or one shorter than 12 bytes, sets result code 1. Otherwise the result
		// code is read at offset 10, and the fields are parsed only when it is 0.
		if (resultArray != null) {
			if (resultArray.length >= 12) {
				result.setResultCode(resultArray, 10);
				if (result.GetResultCode() == 0) {
					// Fields start at offset 12 and need at least 87 bytes. The serial number is
					// 10 bytes at 12, and the loader, firmware and application versions are 12
					// bytes each at 22, 34 and 46. The Bluetooth version follows at 70, so bytes
					// 58 to 69 are skipped.
					if (resultArray.length >= (12 + 75)) {
						// One 13-byte buffer is filled for each string in turn, with byte 12 set
						// to zero after each copy; the serial number copy leaves bytes 10 and 11
						// at their initial zero.
						byte[] tempArr = new byte[13];

						System.arraycopy(resultArray, 12, tempArr, 0, 10);
						tempArr[12] = 0;
						result.setSerialNumber(tempArr);

						System.arraycopy(resultArray, 22, tempArr, 0, 12);
						tempArr[12] = 0;
						result.setLoaderVersion(tempArr);

						System.arraycopy(resultArray, 34, tempArr, 0, 12);
						tempArr[12] = 0;
						result.setFirmwareVersion(tempArr);

						System.arraycopy(resultArray, 46, tempArr, 0, 12);
						tempArr[12] = 0;
						result.setApplicationVersion(tempArr);

						System.arraycopy(resultArray, 70, tempArr, 0, 12);
						tempArr[12] = 0;
						result.setBluetoothVersion(tempArr);

						// Barcode type and battery status are single bytes at 82 and 84, widened
						// to short with sign extension, so 0xFF becomes -1.
						result.setBarcodeType((short) resultArray[82]);
						result.setBatteryStatus((short) resultArray[84]);

						if (resultArray.length >= (12 + 96)) {
							// With at least 108 bytes, the EMV batch count is read from 85, the
							// 14-byte Bluetooth name from 87 into a 15-byte buffer ending in zero,
							// and the card enable status from 101.
							result.setNumOfEMVBatchData(resultArray, 85);

							byte[] tempArr2 = new byte[15];

							System.arraycopy(resultArray, 87, tempArr2, 0, 14);
							tempArr2[14] = 0;
							result.setBTName(tempArr2);

							result.setCardEnableStatus((short) resultArray[101]);

							if (resultArray.length >= 109) {
								// The keypad menu entry flag at 106 needs one byte more, 109 in
								// all.
								result.setKeypadMenuEntryEnabled((short) resultArray[106]);
							}
						}
					}
				}
			} else {
				result.setResultCode(1);
			}
		} else {
			result.setResultCode(1);
		}

		return result;
	}

	public int SetBeepSound_POS(short keytoneVolume, short volume, boolean beepSound, boolean useBeepWhenPowered, boolean useBeepWhenBarcodeRead, boolean useBeepWhenConnected) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17953);
		byte[] cmdData = new byte[1 + 1 + 1 + 1 + 1 + 1];
		// Six bytes: the low bytes of both volumes, then the four flags as 1 or 0.
		cmdData[0] = (byte) (keytoneVolume & 0xFF);
		cmdData[1] = (byte) (volume & 0xFF);
		cmdData[2] = (byte) (beepSound ? 1 : 0);
		cmdData[3] = (byte) (useBeepWhenPowered ? 1 : 0);
		cmdData[4] = (byte) (useBeepWhenBarcodeRead ? 1 : 0);
		cmdData[5] = (byte) (useBeepWhenConnected ? 1 : 0);

		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public KPOSResult GetBeepSound_POS() {
		KPOSResult result = new KPOSResult();
		int resultCode = this.checkExecCondition();
		if (resultCode != 0) {
			result.setResultCode(resultCode);
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17954);
		KPOSCommand cmd = new KPOSCommand(cmdByte);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		byte[] resultArray = cmdResult.getRawResult();
		if (resultArray != null) {
			// The reply checks match GetDeviceStatus_POS. The six bytes at 12 to 17 come back in
			// the order SetBeepSound_POS writes them.
			if (resultArray.length >= 12) {
				result.setResultCode(resultArray, 10);
				if (result.GetResultCode() == 0) {
					if (resultArray.length >= (12 + 6)) {
						result.setKeytoneVolume((short) resultArray[12]);
						result.setBeepVolume((short) resultArray[13]);
						result.setBeepSoundFlag((short) resultArray[14]);
						result.setBeepOnPowerOnEvent((short) resultArray[15]);
						result.setBeepOnBarcodeScanEvent((short) resultArray[16]);
						result.setBeepOnConnectionEvent((short) resultArray[17]);
					}
				}
			} else {
				result.setResultCode(1);
			}
		} else {
			result.setResultCode(1);
		}

		return result;
	}

	public int SetKeypadMenuEntry_POS(boolean enableMenuEntry) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17960);
		// The flag is sent as one byte, 1 or 0.
		byte[] cmdData = {(byte) (enableMenuEntry ? 1 : 0)};
		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int SyncDateTime_POS() {
		// get current time
		Calendar calendar = Calendar.getInstance();
		// Calendar.getInstance gives the current time in the default time zone, and that is what
		// gets sent.
		return this.setDateTime_POS(calendar);
	}

	private int setDateTime_POS(Calendar calendar) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17965);
		byte[] cmdData = new byte[1 + 1 + 1 + 1 + 1 + 1];

		int year = calendar.get(Calendar.YEAR);
		// MONTH is zero-based, so 1 is added when the month byte is packed below.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);

		// Only years 2000 to 2099 fit the one-byte year; any other year returns 514 with nothing
		// sent. Inside the range the year is sent as an offset, so 2000 becomes 0 and 2099 becomes
		// 99.
		if ((year < 2000) || (year > 2099)) {
			return 514;
		}

		year -= 2000;

		cmdData[0] = (byte) (year & 0xFF);
		cmdData[1] = (byte) (month + 1 & 0xff);
		cmdData[2] = (byte) (day & 0xFF);
		cmdData[3] = (byte) (hour & 0xFF);
		cmdData[4] = (byte) (min & 0xFF);
		cmdData[5] = (byte) (sec & 0xFF);

		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public KPOSResult GetDateTime_POS() {
		KPOSResult result = new KPOSResult();
		int resultCode = this.checkExecCondition();
		if (resultCode != 0) {
			result.setResultCode(resultCode);
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17966);
		KPOSCommand cmd = new KPOSCommand(cmdByte);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		byte[] resultArray = cmdResult.getRawResult();
		if (resultArray != null) {
			if (resultArray.length >= 12) {
				result.setResultCode(resultArray, 10);
				if (result.GetResultCode() == 0) {
					if (resultArray.length >= (12 + 6)) {
						// The six bytes at 12 to 17 go straight to setDateTime, in the order
						// setDateTime_POS writes them.
						result.setDateTime(resultArray[12], resultArray[13], resultArray[14], resultArray[15], resultArray[16], resultArray[17]);
					}
				}
			} else {
				result.setResultCode(1);
			}
		} else {
			result.setResultCode(1);
		}

		return result;
	}

	public int EnableBatteryAlarm_POS(short intervalSeconds, short lowPower) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		// This check runs after checkExecCondition, so a precondition failure takes priority over
		// a bad interval. Intervals outside 1 to 3600 return 514 without sending.
		if ((intervalSeconds <= 0) || (intervalSeconds > 3600)) {
			return 514;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17927);
		// The interval is sent high byte first, then the low byte of lowPower; an interval of 3600
		// becomes 0x0E, 0x10.
		byte[] cmdData = {(byte) (intervalSeconds >> 8 & 0xFF), (byte) (intervalSeconds & 0xFF), (byte) (lowPower & 0xFF)};
		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int DisableBatteryAlarm_POS() {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 17928);
		KPOSCommand cmd = new KPOSCommand(cmdByte);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}

	public int ReadData_POS(short type, short offset, short address, short bytesToRead, boolean cancelReadData) {
		int result = this.checkExecCondition();
		if (result != 0) {
			return result;
		}

		byte[] cmdByte = KDCConverter.To2ByteArray((short) 16645);
		// Seven bytes: type as two bytes high first, the low byte of offset, address as two bytes
		// high first, the low byte of bytesToRead, then the cancel flag as 1 or 0.
		byte[] cmdData = {(byte) (type >> 8 & 0xFF), (byte) (type & 0xFF), (byte) (offset & 0xFF), (byte) (address >> 8 & 0xFF), (byte) (address & 0xFF), (byte) (bytesToRead & 0xFF), (byte) (cancelReadData ? 1 : 0)};
		KPOSCommand cmd = new KPOSCommand(cmdByte, cmdData);
		KPOSCommandResult cmdResult = this.execCommand(cmd);

		return cmdResult.getResultCode();
	}
}
