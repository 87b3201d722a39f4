/*
 * Exposes a card reader's settings and capability checks as a flat API in which most calls build a
 * KDCCommand from a short command string, send it through execCommand, and read back either the
 * status or a raw result decoded with KDCConverter. Capability checks read the cached
 * kdcDeviceInfo instead of querying the device, and return false while that cache is null. Setters
 * with a string payload end it with a carriage return and setters with a numeric payload end it
 * with "#". UHF calls first check IsUHFSupported or isUHFAttached and return false or null when
 * that check fails. The reading-beep fields are only stored here.
 */
package pelvatia.kdc.sdk;
import android.content.Context;
import android.media.SoundPool;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ErrorListener,
        KDCConnectionObserver.ScanListener, KDCConnectionAgentListener {
    /**
     * Final but possibly null, since SetReadingBeepSound checks it before use; when null, sound
     * loading is skipped entirely.
     */
    private final SoundPool soundPool;
    /**
     * Sample id of the currently loaded beep sound; it is unloaded before a new resource replaces
     * it.
     */
    private int soundId;

    /**
     * Starts as NONE, and GenerateReadingBeep maps null back to NONE, so that setter never leaves
     * this field null.
     */
    private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
    /**
     * Stored as given by SetReadingBeepToneType with no range check.
     */
    private int toneType = 92;
    /**
     * Cached device information that every capability check reads; while it is null those checks
     * return false, and the UHF module switches fall back to MODULE_DETACHED.
     */
    private KDCDeviceInfo kdcDeviceInfo;

    /**
     * Like the other Is...Supported methods, this answers from the cached device info without
     * sending a command.
     */
    public boolean IsPOSSupported() {
        return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsPOS();
    }

    public boolean IsPassportReaderSupported() {
        return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsPassportReader();
    }

    public boolean IsFingerPrintSupported() {
        return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsFingerPrint();
    }

    public boolean IsBluetoothSupported() {
        return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsBluetooth();
    }

    public boolean IsMSRICSupported() {
        return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsMSRIC();
    }

    public boolean IsSocialDistanceSupported() {
        return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsSocialDistance();
    }

    public boolean IsOCRSupported() {
        return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsOCR();
    }

    public boolean IsMRZSupported() { return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsMRZ(); }

    public boolean IsNewArchitectureModel() { return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsNewArchitectureModel(); }

    public boolean IsFeatureInformationExSupported() { return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsFeatureInformationEx(); }

    public boolean IsSLEDSupported() {
        return this.kdcDeviceInfo != null && this.kdcDeviceInfo.IsSLED();
    }

    /**
     * Private attachment check used by UHF power, power level and ID calls, while the other UHF
     * settings check IsUHFSupported.
     */
    private boolean isUHFAttached()
    {
        return (this.kdcDeviceInfo != null && this.kdcDeviceInfo.isUHFAttached());
    }

    private boolean isMSRICAttached()
    {
        return (this.kdcDeviceInfo != null && this.kdcDeviceInfo.isMSRICAttached());
    }

    /**
     * The support check comes first so that unsupported models never receive the query; the raw
     * reply is decoded as a boolean.
     */
    public boolean IsWiFiInstalled()
    {
        if(!IsWiFiSupported())
            return false;
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwQ")).getRawResult());
    }

    public boolean EnableWiFiPower(boolean enable)
    {
        if(!IsWiFiSupported())
            return false;
        return execCommand(new KDCCommand("GwPS", enable)).getStatus();
    }

    /**
     * Unlike EnableWiFiPower, this and the auto-connect calls below send their command without
     * checking IsWiFiSupported.
     */
    public boolean IsWiFiPowerEnabled()
    {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwPG")).getRawResult());
    }

    public boolean EnableWiFiAutoConnect(boolean enable)
    {
        return execCommand(new KDCCommand("GwCS", enable)).getStatus();
    }

    public boolean IsWiFiAutoConnectEnabled()
    {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwCG")).getRawResult());
    }

    public boolean SetWiFiServerIPAddress(String ipAddress)
    {
        return execCommand(new KDCCommand("GwSIS", ipAddress == null ? "0.0.0.0" : ipAddress).setTerminator("\r")).getStatus();
    }

    public String GetWiFiServerIPAddress()
    {
        return execCommand(new KDCCommand("GwSIG")).getResult();
    }

    public boolean SetWiFiServerURLAddress(String urlAddress)
    {
        return execCommand(new KDCCommand("GwSUS", urlAddress == null ? "" : urlAddress).setTerminator("\r")).getStatus();
    }

    public String GetWiFiServerURLAddress()
    {
        return execCommand(new KDCCommand("GwSUG")).getResult();
    }

    /**
     * The port number is sent unchecked, ended with "#" like other numeric payloads.
     */
    public boolean SetWiFiServerPortNumber(int number)
    {
        return execCommand(new KDCCommand("GwSNS", number).setTerminator("#")).getStatus();
    }

    public int GetWiFiServerPortNumber()
    {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GwSNG")).getRawResult());
    }

    /**
     * A null protocol returns false without sending; the enum ordinal is the value sent, so
     * constant order must match the device's codes.
     */
    public boolean SetWiFiProtocol(KDCConstants.WiFiProtocol protocol)
    {
        if(protocol == null)
            return false;
        return execCommand(new KDCCommand("GwSLS", protocol.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * Matches the decoded reply against each constant's ordinal, and falls back to UDP when no
     * ordinal matches.
     */
    public KDCConstants.WiFiProtocol GetWiFiProtocol()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GwSLG"));
        KDCConstants.WiFiProtocol protocol = KDCConstants.WiFiProtocol.UDP;
        int value = KDCConverter.ToInt32(result.getRawResult());
        for(KDCConstants.WiFiProtocol t : KDCConstants.WiFiProtocol.values())
        {
            if(value == t.ordinal()) {
                protocol = t;
                break;
            }
        }
        return protocol;
    }

    public boolean EnableWiFiSSL(boolean enable)
    {
        return execCommand(new KDCCommand("GwSSS", enable)).getStatus();
    }

    public boolean IsWiFiSSLEnabled()
    {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GwSSG")).getRawResult());
    }

    public boolean SetWiFiServerPage(String page)
    {
        return execCommand(new KDCCommand("GwSPS", page == null ? "" : page).setTerminator("\r")).getStatus();
    }

    public String GetWiFiServerPage()
    {
        return execCommand(new KDCCommand("GwSPG")).getResult();
    }

    /**
     * A null array is rejected without sending; otherwise the byte count is passed along with the
     * certificate bytes.
     */
    public boolean SetWiFiCertification(byte[] bytes)
    {
        if(bytes == null)
            return false;
        return execCommand(new KDCCommand("GwSCS", bytes.length, bytes)).getStatus();
    }

    /**
     * Returns null when the command fails or has no raw reply.
     */
    public byte[] GetWiFiCertification()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GwSCG"));
        if(result.getStatus() && result.getRawResult() != null)
        {
            // skip the 2-byte prefix of the raw response
            byte[] bytes = new byte[result.getRawResult().length - 2];
            // Drops the first two bytes, so a 10-byte reply yields an 8-byte certificate.
            System.arraycopy(result.getRawResult(), 2, bytes, 0, result.getRawResult().length - 2);
            return bytes;
        }
        return null;
    }

    public boolean SetWiFiApSSID(String ssid)
    {
        return execCommand(new KDCCommand("GwASS", ssid == null ? "" : ssid).setTerminator("\r")).getStatus();
    }

    public String GetWiFiApSSID()
    {
        return execCommand(new KDCCommand("GwASG")).getResult();
    }

    public boolean SetWiFiApPasscode(String passcode)
    {
        return execCommand(new KDCCommand("GwAPS", passcode == null ? "" : passcode).setTerminator("\r")).getStatus();
    }

    public String GetWiFiApPasscode()
    {
        return execCommand(new KDCCommand("GwAPG")).getResult();
    }

    /**
     * The decoded integer is mapped to a mode through getMode, not by ordinal.
     */
    public KDCConstants.KDCConnectionMode GetKDCConnectionMode() {
        KDCCommandResult result = execCommand(new KDCCommand("GhCG"));
        return KDCConstants.KDCConnectionMode.getMode(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetKDCConnectionMode(KDCConstants.KDCConnectionMode mode)
    {
        if(mode == null)
            return false;
        // Sends the mode's own value rather than its ordinal, unlike the Wi-Fi protocol setter.
        return execCommand(new KDCCommand("GhCS", mode.getValue()).setTerminator("#")).getStatus();
    }

    /**
     * Decodes the raw reply as a boolean, unlike IsKDCChargingStatus, which returns only the
     * command status.
     */
    public boolean GetChargingStatus()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GhPG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean SetChargingStatus(boolean enable)
    {
        return execCommand(new KDCCommand("GhPS", enable)).getStatus();
    }

    public KDCConstants.ChargingThreshold GetChargingThreshold()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GhTG"));
        return KDCConstants.ChargingThreshold.getThreshold(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetChargingThreshold(KDCConstants.ChargingThreshold t)
    {
        if(t == null)
            return false;
        // Sends the threshold's own value, ended with "#"; a null threshold returns false without
        // sending.
        return execCommand(new KDCCommand("GhTS", t.GetValue()).setTerminator("#")).getStatus();
    }

    public KDCConstants.HibernationTimeout GetHibernationTimeout() {
        // The decoded reply is mapped back to a timeout constant by its value.
        return KDCConstants.HibernationTimeout.getHibernationTimeoutByValue(
                KDCConverter.ToInt32(execCommand(new KDCCommand("GPHG")).getRawResult()));
    }

    public boolean SetHibernationTimeout(KDCConstants.HibernationTimeout timeout) {
        if (timeout == null) {
            return false;
        }
        return execCommand(new KDCCommand("GPHS", timeout.GetValue()).setTerminator("#")).getStatus();
    }

    /**
     * Sends caller-supplied bytes as is; null bytes or no connection return null without sending
     * anything.
     */
    public KDCRawResult SendKDCCommand(byte[] bytes, int timeout, boolean isWakeupNeeded)
    {
        KDCCommand command = new KDCCommand(bytes);
        if(bytes != null && IsConnected()) {
            command.setWakeupNeeded(isWakeupNeeded);
            // A positive timeout waits for a reply and wraps its raw bytes and status, while zero
            // or a negative timeout sends without waiting and also returns null, so null alone
            // does not say whether anything was sent.
            if (timeout > 0) {
                command.setWaitTime(timeout);
                KDCCommandResult result = execCommand(command);
                return new KDCRawResult(result.getRawResult(), result.getStatus());
            } else {
                execCommandNoWait(command);
            }
        }
        return null;
    }

    public int GetExtendedBatteryLevel()
    {
        // Returns the decoded reply with no status check.
        return (KDCConverter.ToInt32(execCommand(new KDCCommand("Gx")).getRawResult()));
    }

    public boolean IsLowBatteryPowerOffEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GyPG")).getRawResult());
    }

    public boolean EnableLowBatteryPowerOff(boolean enable) {
        return execCommand(new KDCCommand("GyPS", enable)).getStatus();
    }

    public KDCConstants.USBMode GetUSBMode() {
        KDCCommandResult result = execCommand(new KDCCommand("GnUG"));
        // A failed query returns null; success decodes with ToInt32Ex rather than ToInt32 before
        // mapping to a mode.
        if (result.getStatus())
            return KDCConstants.USBMode.getUSBModeByValue(KDCConverter.ToInt32Ex(result.getRawResult()));
        return null;
    }

    public void SetUSBMode(KDCConstants.USBMode mode) {
        // Sent without waiting, so no status comes back; mode must not be null because GetValue is
        // called on it directly.
        execCommandNoWait(new KDCCommand("GnUS", mode.GetValue()).setTerminator("#"));
    }

    public void GenerateReadingBeep(KDCConstants.ReadingBeep beep) {
        readingBeep = beep == null ? KDCConstants.ReadingBeep.NONE : beep;
    }

    /**
     * Only stored; any int is accepted.
     */
    public void SetReadingBeepToneType(int type) {
        this.toneType = type;
    }

    public void SetReadingBeepSound(Context context, int resId)
    {
        // Without a sound pool, nothing is loaded and soundId keeps its old value.
        if(soundPool != null)
        {
            // The previous sample is unloaded before the new resource is loaded at priority 1, and
            // the returned id replaces soundId.
            soundPool.unload(soundId);
            soundId = soundPool.load(context, resId, 1);
        }
    }

    public boolean IsScanKeyEventEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GVEG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableScanKeyEvent(boolean enable)
    {
        return execCommand(new KDCCommand("GVES", enable)).getStatus();
    }

    /**
     * Reports only whether the command succeeded; the reply content is not parsed.
     */
    public boolean IsKDCChargingStatus() {
        KDCCommandResult kdcCommandResult = execCommand(new KDCCommand("GVb"));
        return kdcCommandResult.getStatus();
    }

    public String GetModelFeatureString()
    {
        return execCommand(new KDCCommand("IC")).getResult();
    }

    public boolean Wakeup(int timeout)
    {
        // Wake-up is switched off for this command, and the caller's timeout becomes its wait
        // time.
        return execCommand(new KDCCommand("W").setWakeupNeeded(false).setWaitTime(timeout)).getStatus();
    }

    public boolean IsUHFPowerEnabled()
    {
        // Power state is checked against attachment rather than against IsUHFSupported.
        if(!isUHFAttached())
            return false;
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRUPG")).getRawResult());
    }

    public boolean EnableUHFPower(boolean enable)
    {
        if(!isUHFAttached())
            return false;
        return execCommand(new KDCCommand("GRUPS", enable)).getStatus();
    }

    public KDCConstants.UHFPowerTime GetUHFPowerOnTime()
    {
        // Returns null when UHF is unsupported or the query fails; otherwise the decoded value is
        // mapped to a power time.
        if(IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUOG"));
            if(result.getStatus())
                return KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(result.getRawResult()));
        }
        return null;
    }

    public boolean SetUHFPowerOnTime(KDCConstants.UHFPowerTime time)
    {
        // Sends the ordinal ended with "#"; a null time or unsupported UHF returns false without
        // sending.
        if(IsUHFSupported() && time != null)
            return execCommand(new KDCCommand("GRUOS", time.ordinal()).setTerminator("#")).getStatus();
        return false;
    }

    public KDCConstants.UHFPowerTime GetUHFPowerOffTime() {
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUFG"));
            if (result.getStatus()) {
                return KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(result.getRawResult()));
            }
        }
        return  null;
    }

    public boolean SetUHFPowerOffTime(KDCConstants.UHFPowerTime time) {
        if(IsUHFSupported() && time != null)
            return execCommand(new KDCCommand("GRUFS", time.ordinal()).setTerminator("#")).getStatus();
        return false;
    }

    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUDG"));
            if (result.getStatus())
                return KDCConstants.UHFDataFormat.getDataFormat(KDCConverter.ToInt32(result.getRawResult()));
        }

        return null;
    }

    public boolean SetUHFDataFormat(KDCConstants.UHFDataFormat format) {
        if(!IsUHFSupported() || format == null)
            return false;

        // On success the cached device info is updated too, so later reads of the cached format
        // match the device without another query.
        boolean status = execCommand(new KDCCommand("GRUDS", format.ordinal()).setTerminator("#")).getStatus();
        if (status && kdcDeviceInfo != null)
            kdcDeviceInfo.setUhfDataFormat(format);
        return status;
    }

    public KDCConstants.UHFPowerLevel GetUHFPowerLevel() {
        if (IsUHFSupported()) {
            // The module type selects the command pair, and missing device info is treated as
            // MODULE_DETACHED, which takes the default branch.
            switch (kdcDeviceInfo !=null ?
                    kdcDeviceInfo.getUhfModuleType():KDCConstants.UHFModuleType.MODULE_DETACHED) {
                case MODULE_0_5W_TYPE2:
                case MODULE_1_0W_TYPE3:
                case MODULE_1_0W_TYPE4:
                    // these modules report the power level offset by 18
                    KDCCommandResult result = execCommand(new KDCCommand("GRUIG"));
                    if (result.getStatus()) {
                        int res = KDCConverter.ToInt32Ex(result.getRawResult());
                        // A reply below 18 is left unmapped and ends in null.
                        if (res >= 18)
                            return KDCConstants.UHFPowerLevel.getPowerLevel(res - 18);
                    }
                    break;
                default:
                    // Other module types report the level index directly.
                    result = execCommand(new KDCCommand("GRUAG"));
                    if (result.getStatus())
                        return KDCConstants.UHFPowerLevel.getPowerLevel(KDCConverter.ToInt32(result.getRawResult()));
                    break;
            }
        }
        return null;
    }

    public boolean SetUHFPowerLevel(KDCConstants.UHFPowerLevel level) {
        // Gated on attachment, unlike the getter, which checks IsUHFSupported.
        if(!isUHFAttached() || level == null)
            return false;

        switch (kdcDeviceInfo !=null ?
                kdcDeviceInfo.getUhfModuleType():KDCConstants.UHFModuleType.MODULE_DETACHED) {
            case MODULE_0_5W_TYPE2:
            case MODULE_1_0W_TYPE3:
            case MODULE_1_0W_TYPE4:
                // Adds the same offset of 18 that the getter subtracts, so ordinal 3 is sent as
                // 21; both branches wait up to 5000 for the reply.
                return execCommand(new KDCCommand("GRUIS", level.ordinal() + 18).setTerminator("#").setWaitTime(5000)).getStatus();
            default:
                return execCommand(new KDCCommand("GRUAS", level.ordinal()).setTerminator("#").setWaitTime(5000)).getStatus();
        }
    }

    public boolean IsUHFSingleReadEnabled() {
        // -1 stands for unsupported or failed, so only a reply of 0 gives true.
        int value = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROG"));
            if (result.getStatus())
                value = KDCConverter.ToInt32(result.getRawResult());
        }
        return (value == 0);
    }

    public boolean EnableUHFSingleRead() {
        // Short-circuits, so no command is sent when UHF is unsupported; 0 selects single read and
        // 1 selects multiple read on the same setting that GROG reads.
        return IsUHFSupported() && execCommand(new KDCCommand("GROS", 0)).getStatus();
    }

    public boolean IsUHFMultipleReadEnabled() {
        // There is no status check here, so the raw reply of a failed command is decoded anyway;
        // only a value of 1 gives true.
        int value = IsUHFSupported() ? (KDCConverter.ToInt32(execCommand(new KDCCommand("GROG")).getRawResult())):-1;
        return (value == 1);
    }

    public boolean EnableUHFMultipleRead() {
        return IsUHFSupported() && execCommand(new KDCCommand("GROS", 1)).getStatus();
    }

    public KDCConstants.UHFReadMode GetUHFReadMode() {
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRRG"));
            if (result.getStatus())
                return KDCConstants.UHFReadMode.getReadMode(KDCConverter.ToInt32(result.getRawResult()));

        }
        return null;
    }

    public boolean SetUHFReadMode(KDCConstants.UHFReadMode mode) {
        // Unlike the other ordinal setters, this payload is sent without a "#" terminator.
        return IsUHFSupported() && mode != null && execCommand(new KDCCommand("GRRS", mode.ordinal())).getStatus();
    }

    public KDCConstants.UHFDataType GetUHFDataType() {
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUMG"));
            if (result.getStatus())
                return KDCConstants.UHFDataType.getDataType(KDCConverter.ToInt32(result.getRawResult()));
        }
        return null;
    }

    public boolean SetUHFDataType(KDCConstants.UHFDataType type) {
        // Sends the type's ordinal ended with "#"; a null type or unsupported UHF returns false
        // without sending.
        return IsUHFSupported() && type != null && execCommand(new KDCCommand("GRUMS", type.ordinal()).setTerminator("#")).getStatus();
    }

    public boolean IsUHFDuplicateCheckEnabled()
    {
        if(!IsUHFSupported())
            return false;
        // Decodes the reply as a boolean with no status check; unsupported UHF returns false
        // without sending.
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRUdG")).getRawResult());
    }

    public boolean EnableUHFDuplicateCheck(boolean enable)
    {
        if(!IsUHFSupported())
            return false;
        return execCommand(new KDCCommand("GRUdS", enable)).getStatus();
    }

    public String GetUHFId()
    {
        // Returns null when no UHF module is attached or when the query fails.
        if(isUHFAttached())
        {
            KDCCommandResult result = execCommand(new KDCCommand("GRUq"));
            return result.getStatus() ? result.getResult() : null;
        }
        return null;
    }

    public int GetUHFReadingTimeout()
    {
        // -1 signals unsupported UHF here and a failed query below.
        if(!IsUHFSupported())
            return -1;
        KDCCommandResult result = execCommand(new KDCCommand("GRUtG"));
        return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
    }

    public boolean SetUHFReadingTimeout(int timeout)
    {
        if(!IsUHFSupported())
            return false;
        // Clamps to the range 0 to 65535, so -5 is sent as 0 and 70000 as 65535.
        timeout = timeout < 0 ? 0 : timeout > 65535 ? 65535 : timeout;
        return execCommand(new KDCCommand("GRUtS", timeout).setTerminator("#")).getStatus();
    }

    public KDCConstants.UHFReadTagMode GetUHFReadTagMode() {
        if(IsUHFSupported())
        {
            // The tag mode is built from two queries, and a failure at either step, or unsupported
            // UHF, returns null.
            KDCCommandResult result = execCommand(new KDCCommand("GRUsG"));
            if(result.getStatus())
            {
                // Any nonzero value from the first query means ACTIVE, and the second query is
                // then skipped.
                if (KDCConverter.ToInt32(result.getRawResult()) != 0)
                    return KDCConstants.UHFReadTagMode.ACTIVE;
                // Reads the same setting as the single and multiple read calls, where nonzero
                // gives MULTIPLE and 0 gives SINGLE.
                result = execCommand(new KDCCommand("GROG"));
                if(result.getStatus())
                {
                    if (KDCConverter.ToInt32(result.getRawResult()) != 0)
                        return KDCConstants.UHFReadTagMode.MULTIPLE;
                    return KDCConstants.UHFReadTagMode.SINGLE;
                }
            }
        }
        return null;
    }

}
