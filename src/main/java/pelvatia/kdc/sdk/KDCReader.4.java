package pelvatia.kdc.sdk;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Each setting method builds a KDCCommand with a command code and sends it through execCommand.
 * Getters that convert getRawResult() do not look at getStatus(), so a failed command yields
 * whatever KDCConverter makes of that raw result. Only the option, symbology, data format, prefix
 * and suffix getters check the status.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {

    /**
     * While this is null, the option and symbology methods send nothing and return null or false.
     */
    private KDCDeviceInfo kdcDeviceInfo;
    /**
     * Replaced by every GetStoredDataSingle call after the previous thread is cancelled.
     */
    private GetStoredDataSingleThread getStoredDataThread;

    /**
     * API to enable and disable the display of partial data option from the menu
     *
     * @param enabled true to enable the feature, false to disable the option
     * @return true if the enabling/disabling of the option is successful else false
     */
    public boolean EnablePartialDisplayMenuEntry(boolean enabled) {
        return execCommand(new KDCCommand("Gpm", enabled)).getStatus();
    }

    /**
     * API to set the starting point of the partial display data option.
     *
     * @param position starting position of the partial data option
     * @return true if the setting is successful else false
     */
    public boolean SetPartialDataDisplayStartPosition(int position) {
        return execCommand(new KDCCommand("Gps", position).setTerminator("#")).getStatus();
    }

    /**
     * API to set the length of the partial data option.
     *
     * @param length length of the partial data as per the start position set
     * @return true if the setting is successful else false
     */
    public boolean SetPartialDataDisplayLength(int length) {
        return execCommand(new KDCCommand("Gpl", length).setTerminator("#")).getStatus();
    }

    /**
     * API to get the current volume of beeper. API will return Volume.NONE if the beeper is disabled
     *
     * @return beep volume as an enum
     */
    public KDCConstants.Volume GetBeepVolume() {
        // The level is read only when the beeper is on. When it is off this returns NONE after one
        // round trip; otherwise it takes two.
        if (IsBeepSoundEnabled()) {
            return getBeeperVolume();
        }
        return KDCConstants.Volume.NONE;
    }

    /**
     * API to set the beep volume. Enabling beeper and setting volume level with one command.
     *
     * @param level volume as an enum
     */
    public void SetBeepVolume(KDCConstants.Volume level) {
        // NONE only turns the beeper off and sends no level, so the level stored on the device
        // stays as it was.
        if (level == KDCConstants.Volume.NONE) {
            EnableBeepSound(false);
        } else {
            // Order matters: the beeper is switched on before the level is written. Neither
            // command's status is returned, so a caller cannot tell whether either step succeeded.
            EnableBeepSound(true);
            setBeeperVolume(level);
        }
    }

    /**
     * API to get the current volume of beeper
     *
     * @return beep volume
     */
    private KDCConstants.Volume getBeeperVolume() {
        // The device reply is one lower than the value GetVolume looks up. A reply of 0 is
        // resolved as GetVolume(1), and a reply of 1 as GetVolume(2).
        return KDCConstants.Volume.GetVolume(KDCConverter.ToInt32(execCommand(new KDCCommand("Gb3")).getRawResult()) + 1);
    }

    /**
     * API to set the beeper volume
     *
     * @param volume volume to set
     * @return true if the command is successful else false
     */
    private boolean setBeeperVolume(KDCConstants.Volume volume) {
        // The device takes only a flag here. HIGH sends true, and every other level, including LOW
        // and NONE, sends false.
        return execCommand(new KDCCommand("GbV", volume == KDCConstants.Volume.HIGH)).getStatus();
    }

    /**
     * API to set the volume to high
     *
     * @param high true to set volume to high, false to set volume to low
     * @return true if the command is successful else false
     */
    public boolean EnableHighBeepVolume(boolean high) {
        // false maps to LOW. setBeeperVolume then sends false, the same flag it sends for any
        // level other than HIGH.
        return setBeeperVolume(high ? KDCConstants.Volume.HIGH : KDCConstants.Volume.LOW);
    }

    /**
     * API to verify whether the current volume of the beeper is high
     *
     * @return true if the volume of the beeper is high else false
     */
    public boolean IsHighBeepVolumeEnabled() {
        // Only the level is read, not the beeper enable flag. A disabled beeper with a high level
        // still reports true here.
        return getBeeperVolume() == KDCConstants.Volume.HIGH;
    }

    /**
     * API to enable the beeper
     *
     * @param enable true to enable the beeper, else false to disable the beeper
     * @return true if the beeper disable or enable is successful else false
     */
    public boolean EnableBeepSound(boolean enable) {
        return execCommand(new KDCCommand("Gb", enable)).getStatus();
    }

    /**
     * API to check whether the beeper is enabled or disabled
     *
     * @return true if the beeper status is enabled, else false
     */
    public boolean IsBeepSoundEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("Gb2")).getRawResult());
    }

    /**
     * API to enable or disable the power on beep
     *
     * @param enable true to enable the power on beep, false to disable the power on beep
     * @return true if the enable or disable power on beep is successful else false
     */
    public boolean EnablePowerOnBeep(boolean enable) {
        return execCommand(new KDCCommand("GbPS", enable)).getStatus();
    }

    /**
     * API to check whether the power on beep is enabled or disabled
     *
     * @return true if the power on beep is enabled else false
     */
    public boolean IsPowerOnBeepEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GbPG")).getRawResult());
    }

    /**
     * API to enable or disable the beeper on scan
     *
     * @param enable true to enable the beeper on scan, false to disable the beeper on scan
     * @return true if the enable or disable beeper on scan is successful else false
     */
    public boolean EnableBeepOnScan(boolean enable) {
        return execCommand(new KDCCommand("GbSS", enable)).getStatus();
    }

    /**
     * API to check whether the beeper on scan is enabled or disabled
     *
     * @return true if the beeper on scan is enabled else false
     */
    public boolean IsBeepOnScanEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GbSG")).getRawResult());
    }

    /**
     * API to enable or disable the beeper on connect
     *
     * @param enable true to enable the beeper on connect, false to disable the beeper on connect
     * @return true if the enable or disable beeper on connect is successful else false
     */
    public boolean EnableBeepOnConnect(boolean enable) {
        return execCommand(new KDCCommand("GbCS", enable)).getStatus();
    }

    /**
     * API to check whether the beeper on connect is enabled or disabled
     *
     * @return true if the beeper on connect is enabled else false
     */
    public boolean IsBeepOnConnectEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GbCG")).getRawResult());
    }

    /**
     * API to enable or disable the vibrator
     *
     * @param enable true to enable the vibrator, false to disable the vibrator
     * @return true if the enable or disable vibrator is successful else false
     */
    public boolean EnableVibrator(boolean enable) {
        return execCommand(new KDCCommand("GnVS", enable)).getStatus();
    }

    /**
     * API to check whether the vibrator is enabled or disabled
     *
     * @return true if the vibrator is enabled else false
     */
    public boolean IsVibratorEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnVG")).getRawResult());
    }

    /**
     * API to enable or disable the bluetooth power
     *
     * @param enable true to enable bluetooth power on, false to disable bluetooth power off
     * @return true if the enable or disable bluetooth power is successful else false
     */
    public boolean EnableBluetoothPower(boolean enable) {
        return execCommand(new KDCCommand("bT1", enable)).getStatus();
    }

    /**
     * API to check whether the bluetooth power is enabled or disabled
     *
     * @return true if the bluetooth power is enabled else false
     */
    public boolean IsBluetoothPowerEnabled() {
        // This and the other getters that read bT0 each resend bT0 and differ only in the second
        // argument to ToBoolean: 1, 2, 4, 8, 16, 32, 64 or 128. A new setting read from the same
        // reply needs a value none of them already uses. Reading several of these settings sends
        // bT0 several times.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 2);
    }

    /**
     * API to enable or disable the bluetooth auto connect
     *
     * @param enable true to enable bluetooth auto connect, false to disable bluetooth auto connect
     * @return true if the enable or disable bluetooth auto connect is successful else false
     */
    public boolean EnableBluetoothAutoConnect(boolean enable) {
        return execCommand(new KDCCommand("bT3", enable)).getStatus();
    }

    /**
     * API to check whether the bluetooth auto connect is enabled or disabled
     *
     * @return true if the bluetooth auto connect is enabled else false
     */
    public boolean IsAutoConnectEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 8);
    }

    /**
     * API to enable or disable the bluetooth auto power on
     *
     * @param enable true to enable bluetooth auto power on, false to disable bluetooth auto power on
     * @return true if the enable or disable bluetooth auto power on is successful else false
     */
    public boolean EnableBluetoothAutoPowerOn(boolean enable) {
        return execCommand(new KDCCommand("bT4", enable)).getStatus();
    }

    /**
     * API to check whether the bluetooth auto power on is enabled or disabled
     *
     * @return true if the bluetooth auto power on is enabled else false
     */
    public boolean IsAutoPowerOnEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 16);
    }

    /**
     * API to enable or disable the bluetooth power off
     *
     * @param enable true to enable bluetooth auto power off, false to disable bluetooth power off
     * @return true if the enable or disable bluetooth power off is successful else false
     */
    public boolean EnableBluetoothAutoPowerOff(boolean enable) {
        return execCommand(new KDCCommand("bT5", enable)).getStatus();
    }

    /**
     * API to check whether the bluetooth auto power off is enabled or disabled
     *
     * @return true if the bluetooth auto power off is enabled else false
     */
    public boolean IsBluetoothAutoPowerOffEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 32);
    }

    /**
     * API to enable or disable the bluetooth beep warning
     *
     * @param enable true to enable beep warning, false to disable beep warning
     * @return true if the enable or disable beep warning is successful else false
     */
    public boolean EnableBluetoothBeepWarning(boolean enable) {
        return execCommand(new KDCCommand("bT6", enable)).getStatus();
    }

    /**
     * API to check whether the bluetooth beep warning is enabled or disabled
     *
     * @return true if the beep warning is enabled else false
     */
    public boolean IsBluetoothBeepWarningEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 64);
    }

    /**
     * API to set the BlueTooth profile
     *
     * @param profile device profile of type KDCConstants.DeviceProfile
     * @return true if the setting of device profile is successful else false
     */
    public boolean SetDeviceProfile(KDCConstants.DeviceProfile profile) {
        return execCommand(new KDCCommand("bTc", profile.GetValue()).setTerminator("#")).getStatus();
    }

    /**
     * API to get the BlueTooth profile
     *
     * @return device profile of type KDCConstants.DeviceProfile
     */
    public KDCConstants.DeviceProfile GetDeviceProfile() {
        return KDCConstants.DeviceProfile.GetDeviceProfile(KDCConverter.ToInt32(execCommand(new KDCCommand("bTcG")).getRawResult()));
    }

    /**
     * API to get the Bluetooth auto power off delay
     *
     * @return BluetoothAutoPowerOffDelay object of the result retrieved
     */
    public KDCConstants.BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout() {
        return KDCConstants.BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(KDCConverter.ToInt32(execCommand(new KDCCommand("bT70")).getRawResult()));
    }

    /**
     * API to set the Bluetooth auto power off timeout
     *
     * @param delay auto power off delay of type BluetoothAutoPowerOffDelay to set
     * @return true if the setting of delay is successful else false
     */
    public boolean SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay delay) {
        return execCommand(new KDCCommand("bT71", delay.GetValue()).setTerminator("#")).getStatus();
    }

    /**
     * API to set enable power off message
     *
     * @param enable true to enable power off message, false to disable power off message
     * @return true if the toggle command is successful, else false
     */
    public boolean EnableBluetoothPowerOffMessage(boolean enable) {
        return execCommand(new KDCCommand("bT8", enable)).getStatus();
    }

    /**
     * API to check whether the power off message is enabled or disabled
     *
     * @return true if the power off message is enabled else false
     */
    public boolean IsPowerOffMessageEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 4);
    }

    /**
     * API to get the Bluetooth MAC address
     *
     * @return Bluetooth MAC address
     */
    public String GetBluetoothMACAddress() {
        // Returns the reply as a string through getResult(), not the raw result.
        return execCommand(new KDCCommand("bT9")).getResult();
    }

    /**
     * API to get the Bluetooth auto power on delay
     *
     * @return Bluetooth auto power on delay
     */
    public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay() {
        return KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(KDCConverter.ToInt(execCommand(new KDCCommand("bTO0")).getRawResult()));
    }

    /**
     * API to set the Bluetooth auto power on delay
     *
     * @param delay Bluetooth auto power on delay to set
     * @return true if the setting of delay is successful, else false
     */
    public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay delay) {
        // This setter sends the enum's ordinal, not GetValue() as the auto power off delay setter
        // does. Reordering the BluetoothAutoPowerOnDelay constants changes the value sent to the
        // device.
        return execCommand(new KDCCommand("bTO1", delay.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * API to get the firmware version of the Bluetooth module
     *
     * @return Bluetooth firmware version
     */
    public String GetBluetoothFirmwareVersion() {
        return execCommand(new KDCCommand("bTV")).getResult();
    }

    /**
     * API to enable or disable bluetooth wake-up null
     *
     * @param enable true to enable bluetooth wake-up null, false to disable bluetooth wake-up null
     * @return true if the toggle command is successful, else false
     */
    public boolean EnableBluetoothWakeupNull(boolean enable) {
        return execCommand(new KDCCommand("bTW", enable)).getStatus();
    }


    /**
     * API to check whether the wake-up null is enabled or disabled
     *
     * @return true if the wake-up null is enabled else false
     */
    public boolean IsWakeupNullsEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 128);
    }

    /**
     * API to enable or disable Bluetooth toggle option
     *
     * @param enable true to enable Bluetooth toggle, false to disable Bluetooth toggle
     * @return true if the toggle command is successful, else false
     */
    public boolean EnableBluetoothToggle(boolean enable) {
        return execCommand(new KDCCommand("bTHA", enable)).getStatus();
    }

    /**
     * API to check whether the Bluetooth toggle option is enabled or disabled
     *
     * @return true if the Bluetooth toggle option is enabled else false
     */
    public boolean IsBluetoothToggleEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bT0")).getRawResult(), 1);
    }

    /**
     * API to enable or disable Bluetooth disconnect button
     *
     * @param enable true to enable Bluetooth disconnect button, false to disable Bluetooth disconnect button
     * @return true if the disable/enable command is successful, else false
     */
    public boolean EnableBluetoothDisconnectButton(boolean enable) {
        return execCommand(new KDCCommand("bTdS", enable)).getStatus();
    }

    /**
     * API to check whether the Bluetooth disconnect button is enabled or disabled
     *
     * @return true if the Bluetooth disconnect button is enabled else false
     */
    public boolean IsBluetoothDisconnectButtonEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bTdG")).getRawResult());
    }

    /**
     * API to get minimum barcode length
     *
     * @return minimum barcode length
     */
    public int GetMinimumBarcodeLength() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("l")).getRawResult());
    }

    /**
     * API to set minimum barcode length
     *
     * @param minimumBarcodeLength minimum barcode length to set
     * @return true if the command is successful, else false
     */
    public boolean SetMinimumBarcodeLength(int minimumBarcodeLength) {
        // Uses a "#" terminator and a wait time of 10000, the same as the option and symbology
        // setters.
        return execCommand(new KDCCommand("L", minimumBarcodeLength).setTerminator("#").setWaitTime(10000)).getStatus();
    }

    /**
     * API to get count of the stored barcode
     *
     * @return stored barcode count
     */
    public int GetNumberOfStoredBarcode() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("N")).getRawResult());
    }

    /**
     * API to get one stored barcode data
     */
    public void GetStoredDataSingle() {
        // A null listener is passed on to the worker thread.
        GetStoredDataSingle(null);
    }

    /**
     * API to get one stored barcode data
     *
     * @param listener progress listener object
     */
    public void GetStoredDataSingle(KDCProgressListener listener) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "GetStoredDataSingle");

        // Only one stored-data thread is kept in getStoredDataThread. The previous one is
        // interrupted if still running and cancelled in any case before the new one starts.
        if (getStoredDataThread != null) {
            if (getStoredDataThread.isAlive()) {
                getStoredDataThread.interrupt();
            }
            getStoredDataThread.cancel();
        }

        getStoredDataThread = new GetStoredDataSingleThread(this, listener);
        getStoredDataThread.start();
    }

    /**
     * API to get the options for barcode
     *
     * @return KDCBarcodeOption object from the result if the command is successful, else null
     */
    public KDCBarcodeOption GetBarcodeOption() {
        if (kdcDeviceInfo != null) {
            // The expected response is 8 bytes for 2D models and 4 otherwise. Without device info
            // no command is sent and null is returned, the same as when the command fails.
            KDCCommandResult result = execCommand(new KDCCommand("o").setResponseLength(kdcDeviceInfo.IsModel2D() ? 8 : 4));
            if (result.getStatus()) {
                return new KDCBarcodeOption(result.getRawResult());
            }
        }
        return null;
    }

    /**
     * API to set barcode option
     *
     * @param option barcode option to set
     * @param info device info used to build the command
     * @return true if the command is successful, else false
     */
    public boolean SetBarcodeOption(KDCBarcodeOption option, KDCDeviceInfo info) {
        // A null info returns false before anything is sent. option must not be null, since
        // GetCommand is called on it.
        if (info == null) {
            return false;
        }
        // The payload comes from option.GetCommand(info), so the same option can produce different
        // commands for different devices.
        return execCommand(new KDCCommand("O", option.GetCommand(info)).setTerminator("#").setWaitTime(10000)).getStatus();
    }

    /**
     * API to disable all barcode options
     *
     * @return true if the command is successful, else false
     */
    public boolean DisableAllOptions() {

        byte[] byteArr = new byte[8];

        Arrays.fill(byteArr, (byte) 0);

        // SetBarcodeOption returns false without sending anything when kdcDeviceInfo is null.
        return SetBarcodeOption(new KDCBarcodeOption(byteArr), kdcDeviceInfo);
    }

    // Honeywell scan engine information, or null if unavailable
    private String getHoneywellScanEngineInfo() {
        KDCCommandResult res = execCommand(new KDCCommand("IHM"));
        // Returns null when the command fails or gives no result. An empty string from a
        // successful command is passed through, and callers must handle it separately.
        if (res.getStatus() && (res.getResult() != null))
            return res.getResult();

        return null;
    }

    // Opticon scan engine information, or null if unavailable
    private String getOpticonScanEngineInfo() {
        KDCCommandResult res = execCommand(new KDCCommand("IDV"));
        // Same rule as the Honeywell query: null on failure or no result, and an empty string is
        // passed through.
        if (res.getStatus() && (res.getResult() != null))
            return res.getResult();

        return null;
    }

    /**
     * API to enable all barcode options
     *
     * @return true if the command is successful, else false
     */
    public boolean EnableAllOptions() {
        byte[] byteArr;

        if (IsModel2D()) {
            // ByteBuffer writes big-endian by default. The relative putInt fills bytes 0 to 3 and
            // moves the position to 4; the absolute putInt(4, ...) fills bytes 4 to 7. For example
            // 0x80100008 becomes the bytes 0x80, 0x10, 0x00, 0x08. The 8 and 4 byte sizes match
            // the response lengths GetBarcodeOption requests.
            byteArr = ByteBuffer.allocate(8).putInt(0x80100008).putInt(4, 0x04444E63).array();
        } else {
            // One relative putInt fills the 4-byte buffer exactly.
            byteArr = ByteBuffer.allocate(4).putInt(0xFCC8FE01).array();
        }

        return SetBarcodeOption(new KDCBarcodeOption(byteArr), kdcDeviceInfo);
    }

    /**
     * API to get the symbology option
     *
     * @return KDCSymbology object from the result if the command is successful, else null
     */
    public KDCSymbology GetSymbology() {
        if (kdcDeviceInfo != null) {
            KDCCommandResult result = execCommand(new KDCCommand("s").setResponseLength(kdcDeviceInfo.IsModel2D() ? 8 : 4));

            // GetMRZMode may send a further command before the status of the "s" reply is checked,
            // so it runs even when that reply failed.
            KDCConstants.MRZMode mrzMode = GetMRZMode(kdcDeviceInfo);

            if (result.getStatus()) {
                return new KDCSymbology(result.getRawResult(), kdcDeviceInfo, mrzMode);
            }
        }
        return null;
    }

    /**
     * API to set all symbology options
     *
     * @param option symbology option to set
     * @param info device info used to build the command
     * @return true if the command is successful, else false
     */
    public boolean SetSymbology(KDCSymbology option, KDCDeviceInfo info) {
        // A null info returns false before anything is sent. option must not be null, since
        // GetCommand is called on it.
        if (info == null) {
            return false;
        }

        return execCommand(new KDCCommand("S", option.GetCommand(info))
                .setTerminator("#")
                .setWaitTime(10000)).getStatus();
    }

    /**
     * API to disable all symbologies
     *
     * @return true if the command is successful, else false
     */
    public boolean DisableAllSymbologies() {

        byte[] byteArr = new byte[8];

        Arrays.fill(byteArr, (byte) 0);

        // SetSymbology returns false without sending anything when kdcDeviceInfo is null.
        return SetSymbology(new KDCSymbology(byteArr), kdcDeviceInfo);
    }

    /**
     * API to enable all symbologies
     *
     * @return true if the command is successful, else false
     */
    public boolean EnableAllSymbologies() {
        ByteBuffer bbuf;
        int size;

        if (IsModel2D()) {
            size = 8;
            bbuf = ByteBuffer.allocate(size);
        } else {
            size = 4;
            bbuf = ByteBuffer.allocate(size);
        }

        // Only 2D models query the scan engine, so other models send no extra command before the
        // symbology command.
        if (IsModel2D()) {
            // A null reply, including one from a failed IHM command, selects the full masks below.
            // So does an empty reply.
            String engine = getHoneywellScanEngineInfo();
            // a Honeywell scan engine supports fewer symbologies
            if ((engine != null) && !engine.isEmpty()) {
                // Same big-endian layout as EnableAllOptions: the first int fills bytes 0 to 3,
                // and the absolute write fills bytes 4 to 7.
                bbuf.putInt(0x01FFCFFF);
                bbuf.putInt(4, 0x000007E5);
            } else {
                bbuf.putInt(0x01FFFFFF);
                bbuf.putInt(4, 0x000007FF);
            }
        } else {
            bbuf.putInt(0x000FFFFF);
        }

        return SetSymbology(new KDCSymbology(bbuf.array()), kdcDeviceInfo);
    }

    /**
     * API to get MRZ mode
     *
     * @param info KDCDeviceInfo object
     * @return MRZ mode
     */
    public KDCConstants.MRZMode GetMRZMode(KDCDeviceInfo info) {
        KDCConstants.MRZMode mode = KDCConstants.MRZMode.MRZ_MODE_NONE;
        KDCConstantsPrivate.KDC.ModelConfig model;
        String res;

        // Only 2D barcode devices can report an MRZ mode. Null info, non-barcode devices and
        // non-2D devices get MRZ_MODE_NONE without any command being sent.
        if (info != null && info.IsBarcode() && info.IsModel2D()) {

            model = info.getModelConfig();

            switch (model) {
                case KDC30:
                case KDC30i:
                    mode = KDCConstants.MRZMode.MRZ_MODE_NONE;
                    break;

                case KDC300:
                case KDC420:
                case KDC425:
                case KDC350C:
                case KDC350C2:
                case KDC350C2KT:
                case KDC350C2CDMA:
                case KDC350C2WiFi:
                case KDC450:
                case KDC425R2:
                case KDC421:
                case KDC450UHF:
                    mode = KDCConstants.MRZMode.MRZ_MODE_OCR;
                    break;

                case KDCEX:
                    // KDCEX decides from the device info flags alone. With neither OCR nor MRZ
                    // set, the mode stays MRZ_MODE_NONE.
                    if (info.IsOCR() && info.IsMRZ())
                        mode = KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ;
                    else if (info.IsOCR())
                        mode = KDCConstants.MRZMode.MRZ_MODE_OCR;
                    else if (info.IsMRZ())
                        mode = KDCConstants.MRZMode.MRZ_MODE_MRZ;

                    break;

                default:
                    // query the Opticon scan engine
                    res = getOpticonScanEngineInfo();
                    // A null reply from a failed query, or any reply not starting with "BD",
                    // leaves the mode at MRZ_MODE_NONE.
                    if (res != null && res.startsWith("BD"))
                        mode = KDCConstants.MRZMode.MRZ_MODE_MRZ;
                    break;
            }
        }

        return mode;
    }

    /**
     * API to get the scan timeout value
     *
     * @return scan timeout value
     */
    public int GetScanTimeout() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("t")).getRawResult());
    }

    /**
     * API to set the scan timeout
     *
     * @param timeOut scan timeout value to set, clamped to 100..10000
     * @return true if the command is successful, else false
     */
    public boolean SetScanTimeout(int timeOut) {
        // The value is clamped into 100..10000 before sending. For example, 50 is sent as 100 and
        // 20000 as 10000, while values in range go through unchanged.
        if (timeOut < 100) {
            timeOut = 100;
        } else if (timeOut > 10000) {
            timeOut = 10000;
        }
        // Sent with a wait time of 5000 and a "#" terminator.
        return execCommand(new KDCCommand("T", timeOut).setWaitTime(5000).setTerminator("#")).getStatus();
    }

    /**
     * API used set the data process mode
     *
     * @param process data process
     * @return true if the command is successful, else false
     */
    public boolean SetDataProcessMode(KDCConstants.DataProcess process) {
        // The ordinal is sent as its decimal string, so the declaration order of the DataProcess
        // constants is what the device receives. Reordering them changes the wire value.
        return execCommand(new KDCCommand("U", Integer.toString(process.ordinal())).setTerminator("#")).getStatus();
    }

    /**
     * API to get data process mode
     *
     * @return data process mode
     */
    public KDCConstants.DataProcess GetDataProcessMode() {
        return KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(execCommand(new KDCCommand("u")).getRawResult()));
    }

    /**
     * API to set the data format
     *
     * @param format data format
     * @return true if the command is successful, else false
     */
    public boolean SetDataFormat(KDCConstants.DataFormat format) {
        // The ordinal of format is sent, so the declaration order of DataFormat is part of the
        // command.
        KDCCommandResult res = execCommand(new KDCCommand("w", format.ordinal()).setTerminator("#"));
        if (res.getStatus() && kdcDeviceInfo != null) {
            kdcDeviceInfo.setDataFormat(format);
        }

        return res.getStatus();
    }

    /**
     * API to get the data format
     *
     * @return data format, else null if command fails
     */
    public KDCConstants.DataFormat GetDataFormat() {
        KDCCommandResult result = execCommand(new KDCCommand("GnF"));
        if (result.getStatus()) {
            // This getter checks the status and returns null when the command fails, unlike the
            // getters that convert the raw result directly.
            return KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(result.getRawResult()));
        }
        return null;
    }

    /**
     * API to set the security level
     *
     * @param level security level to set
     * @return true if the command is successful, else false
     */
    public boolean SetSecurityLevel(int level) {
        return execCommand(new KDCCommand("Z", level).setTerminator("#")).getStatus();
    }

    /**
     * API to get the security level
     *
     * @return security level
     */
    public int GetSecurityLevel() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("z")).getRawResult());
    }

    /**
     * API to get the data prefix
     *
     * @return data prefix, or empty string if the command execution is successful and no character is
     * set for prefix
     */
    public String GetDataPrefix() {
        KDCCommandResult result = execCommand(new KDCCommand("GEGP"));
        String data = result.getResult();
        // A successful command with no data means no prefix is set, so "" is returned. On failure
        // getResult() is returned as is, and it may be null.
        if (result.getStatus() && data == null) {
            return "";
        }
        return data;
    }

    /**
     * API to set the prefix character
     *
     * @param prefix prefix data
     * @return true if the prefix data is set successfully, else false
     */
    public boolean SetDataPrefix(String prefix) {
        // The payload carries the character count and the text, and it is sent without a
        // terminator. For example, "AB" gives a count of 2. A null prefix throws before anything
        // is sent.
        return execCommandWoTerminator(new KDCCommand("GESP", prefix.length(), prefix)).getStatus();
    }

    /**
     * API to get the data suffix set
     *
     * @return data suffix, or empty string if the command execution is successful and no character is
     * set for suffix
     */
    public String GetDataSuffix() {
        KDCCommandResult result = execCommand(new KDCCommand("GEGS"));
        String data = result.getResult();
        // Same rule as the prefix: "" on success without data, otherwise getResult() as is.
        if (result.getStatus() && data == null) {
            return "";
        }
        return data;
    }

    /**
     * API to set the suffix character
     *
     * @param suffix suffix data
     * @return true if the suffix is set successfully else false
     */
    public boolean SetDataSuffix(String suffix) {
        // Same layout as SetDataPrefix: the character count and the text, sent without a
        // terminator. A null suffix throws.
        return execCommandWoTerminator(new KDCCommand("GESS", suffix.length(), suffix)).getStatus();
    }

    /**
     * API to enable or disable age verification option
     *
     * @param enable true to enable age verification, false to disable age verification
     * @return true if the toggle command is successful, else false
     */
    public boolean EnableAgeVerify(boolean enable) {
        return execCommand(new KDCCommand("GVAS", enable)).getStatus();
    }

    /**
     * API to check whether age verification is enabled or disabled
     *
     * @return true if age verification is enabled else false
     */
    public boolean IsAgeVerifyEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GVAG")).getRawResult());
    }

    /**
     * API to enable or disable illumination option
     *
     * @param enable true to enable illumination, false to disable illumination
     * @return true if the toggle command is successful, else false
     */
    public boolean EnableIllumination(boolean enable) {
        return execCommand(new KDCCommand("GONS", enable)).getStatus();
    }

    /**
     * API to check whether illumination is enabled or disabled
     *
     * @return true if illumination is enabled, else false
     */
    public boolean IsIlluminationEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GONG")).getRawResult());
    }

    /**
     * API to set the AIMID setting
     *
     * @param aimidStatus AIMID setting to set
     * @return true if the setting of AIMID is successful, else false
     */
    public boolean SetAIMIDSetting(KDCConstants.AIMIDStatus aimidStatus) {
        return execCommand(new KDCCommand("GESA", aimidStatus.GetValue()).setTerminator("#")).getStatus();
    }

    /**
     * API to get the AIMID setting
     *
     * @return AIMID setting value
     */
    public KDCConstants.AIMIDStatus GetAIMIDSetting() {
        return KDCConstants.AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(execCommand(new KDCCommand("GEGA")).getRawResult()));
    }

    /**
     * API to get the partial barcode option
     *
     * @return KDCPartialDataOptions object containing partial data option data
     */
    public KDCPartialDataOptions GetBarcodePartialDataOption() {
        // These are three separate queries. The options object is built from their replies whether
        // or not each one succeeded.
        return new KDCPartialDataOptions(GetPartialDataStartPosition(), GetPartialDataLength(), GetPartialDataAction());
    }

    /**
     * API to set the partial barcode option value
     *
     * @param options partial barcode option
     */
    public void SetBarcodePartialDataOption(KDCPartialDataOptions options) {
        // These are three separate commands sent in this order, and their results are ignored. A
        // failure part way leaves the device with a mix of old and new values.
        SetPartialDataStartPosition(options.GetStartingPosition());
        SetPartialDataLength(options.GetLength());
        SetPartialDataAction(options.GetDataAction());
    }

    /**
     * API to set the start position for partial data
     *
     * @param startPosition start position for partial data option
     * @return true if the setting of start position is successful, else false
     */
    public boolean SetPartialDataStartPosition(int startPosition) {
        return execCommand(new KDCCommand("GESO", startPosition).setTerminator("#")).getStatus();
    }

    /**
     * API to get the start position for partial data
     *
     * @return start position of partial data
     */
    public int GetPartialDataStartPosition() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GEGO")).getRawResult());
    }

    /**
     * API to set the length for partial data option
     *
     * @param length length for partial data option
     * @return true if the setting of length is successful, else false
     */
    public boolean SetPartialDataLength(int length) {
        return execCommand(new KDCCommand("GESL", length).setTerminator("#")).getStatus();
    }

    /**
     * API to get the length for the partial data option
     *
     * @return length of the partial data option
     */
    public int GetPartialDataLength() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GEGL")).getRawResult());
    }

    /**
     * API to set the action for partial data option
     *
     * @param action action for the partial data option
     * @return true if the setting of action for partial data is successful, else false
     */
    public boolean SetPartialDataAction(KDCConstants.PartialDataAction action) {
        // The ordinal is sent, so reordering the PartialDataAction constants changes the value the
        // device receives.
        return execCommand(new KDCCommand("GEST", action.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * API to get the partial data set action
     *
     * @return action of partial data set
     */
    public KDCConstants.PartialDataAction GetPartialDataAction() {
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(execCommand(new KDCCommand("GEGT")).getRawResult()));
    }

    /**
     * API to check whether duplicate check is enabled or disabled
     *
     * @return true if duplicate check is enabled else false
     */
    public boolean IsDuplicateCheckEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnDG")).getRawResult());
    }

    /**
     * API to enable or disable duplicate checking option
     *
     * @param enable true to enable duplicate check, false to disable duplicate check
     * @return true if the toggle command is successful, else false
     */
    public boolean EnableDuplicateCheck(boolean enable) {
        return execCommand(new KDCCommand("GnDS", enable)).getStatus();
    }

    /**
     * API to check whether auto erase is enabled or disabled
     *
     * @return true if auto erase is enabled else false
     */
    public boolean IsAutoEraseEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnEG")).getRawResult());
    }

    /**
     * API to enable or disable auto erase option
     *
     * @param enable true to enable auto erase, false to disable auto erase
     * @return true if the toggle command is successful, else false
     */
    public boolean EnableAutoErase(boolean enable) {
        return execCommand(new KDCCommand("GnES", enable)).getStatus();
    }

    /**
     * API to check whether scan if connected is enabled or disabled
     *
     * @return true if scan if connected is enabled else false
     */
    public boolean IsScanIfConnectedEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnsG")).getRawResult());
    }

    /**
     * API to enable or disable scan if connected option
     *
     * @param enable true to enable scan if connected, false to disable scan if connected
     * @return true if the toggle command is successful, else false
     */
    public boolean EnableScanIfConnected(boolean enable) {
        return execCommand(new KDCCommand("GnsS", enable)).getStatus();
    }

    /**
     * API to check whether MSR Error Beep is enabled or disabled
     *
     * @return true if MSR error beep is enabled else false
     */
    public boolean IsMSRErrorBeepEnabled() {
        // Without MSR support or an attached MSR IC no command is sent, and false is returned.
        // That is the same value a disabled error beep gives.
        if (IsMSRSupported() || isMSRICAttached()) {
            return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnMBG")).getRawResult());
        }

        return false;
    }

    /**
     * API to enable or disable MSR Error Beep
     *
     * @param enable true to enable MSR error beep, false to disable MSR error beep
     * @return true if the enable/disable MSR error beep is successful else false
     */
    public boolean EnableMSRErrorBeep(boolean enable) {
        // Without MSR support or an attached MSR IC no command is sent, and false is returned, the
        // same as a failed command.
        if (IsMSRSupported() || isMSRICAttached()) {
            // This toggle is sent with a "#" terminator, unlike the other boolean setters in this
            // class.
            return execCommand(new KDCCommand("GnMBS", enable).setTerminator("#")).getStatus();
        }

        return false;
    }

    /**
     * API to get the current MSR data type
     *
     * @return current MSRDataType
     */
    public KDCConstants.MSRDataType GetMSRDataType() {
        return KDCConstants.MSRDataType.GetMSRDataType(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMDG")).getRawResult()));
    }
}
