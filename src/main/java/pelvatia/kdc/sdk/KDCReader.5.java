/*
 * KDCReader turns device settings into method calls: most methods build a KDCCommand from a short
 * command code plus an optional argument, run it through execCommand, and return either the
 * result's status or its result converted by KDCConverter and a KDCConstants lookup. Setters
 * mostly send an enum's ordinal or GetValue() with a "#" terminator, while getters map the
 * returned number back to the enum. Many MSR calls go ahead only when IsMSRSupported() or
 * isMSRICAttached() is true, and several NFC calls require IsNFCSupported(). EnableDecryptMSRData
 * stores a decryption flag and a padded AES key in instance fields, GetCurrentDataFormat reads
 * kdcDeviceInfo, and three listener fields back plain getters and setters.
 */
package pelvatia.kdc.sdk;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements the observer's connection-state, scan and error listener interfaces and
 * KDCConnectionAgentListener, so an instance can be handed to code that expects any of those
 * callback types.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener
{
    private KDCConnectionListener kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListenerEx2 kdcConnectionListenerEx2;
//region Private fields
    private boolean isDecryptEnabled;
    /**
     * Holds exactly keyLength.GetValue() bytes built from the key string, zero-padded when the key
     * is shorter.
     */
    private byte[] aesKey;
    /**
     * Source of GetCurrentDataFormat; while it is null that method returns null.
     */
    private KDCDeviceInfo kdcDeviceInfo;
//endregion Fields
//region Public methods
    public boolean SetMSRDataType(KDCConstants.MSRDataType type)
    {
        // Sends the enum's ordinal, so reordering the MSRDataType constants would change the value
        // the device receives; the other ordinal-based setters in this class depend on the same
        // rule.
        return execCommand(new KDCCommand("GnMDS", type.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * The setter sends an ordinal, but this getter turns the raw bytes into an int and maps it
     * back through the enum's own lookup method rather than by index.
     */
    public KDCConstants.MSRDataEncryption GetMSRDataEncryption()
    {
        byte[] values = execCommand(new KDCCommand("GnMEG")).getRawResult();
        return KDCConstants.MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(values));
    }

    public boolean SetMSRDataEncryption(KDCConstants.MSRDataEncryption enc)
    {
        return execCommand(new KDCCommand("GnMES", enc.ordinal()).setTerminator("#")).getStatus();
    }

    public KDCConstants.MSRTrackSeparator GetMSRTrackSeparator()
    {
        return KDCConstants.MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMSG")).getRawResult()));
    }

    public boolean SetMSRTrackSeparator(KDCConstants.MSRTrackSeparator separator)
    {
        return execCommand(new KDCCommand("GnMSS", separator.ordinal()).setTerminator("#")).getStatus();
    }

    public KDCMSRTrack GetMSRTrackSelection()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GnMTG"));
        return new KDCMSRTrack(result.getRawResult());
    }

    public boolean SetMSRTrackSelection(KDCMSRTrack track)
    {
        // The track selection goes out as the hex string of GetTracks(), not as a number.
        return execCommand(new KDCCommand("GnMTS", KDCConverter.ToHexString(track.GetTracks())).setTerminator("#")).getStatus();
    }

    public boolean FinishSynchronization()
    {
        return execCommand(new KDCCommand("GS0")).getStatus();
    }

    public boolean StartSynchronization()
    {
        return execCommand(new KDCCommand("GS1")).getStatus();
    }

    public boolean SetDataTerminator(KDCConstants.DataTerminator terminator)
    {
        return execCommand(new KDCCommand("GTS", terminator.ordinal()).setTerminator("#")).getStatus();
    }

    public KDCConstants.DataTerminator GetDataTerminator()
    {
        // Unlike most getters here, the terminator is looked up from the string result, not from
        // converted raw bytes.
        return KDCConstants.DataTerminator.GetDataTerminator(execCommand(new KDCCommand("GTG")).getResult());
    }

    public KDCConstants.RereadDelay GetAutoTriggerRereadDelay()
    {
        return KDCConstants.RereadDelay.GetRereadDelay(KDCConverter.ToInt32(execCommand(new KDCCommand("GtGD")).getRawResult()));
    }

    public boolean SetAutoTriggerRereadDelay(KDCConstants.RereadDelay delay)
    {
        return execCommand(new KDCCommand("GtSD", delay.ordinal()).setTerminator("#")).getStatus();
    }

    /**
     * Returns -1 as a sentinel whenever the raw reply is not exactly 4 bytes; any other reply is
     * converted with KDCConverter.ToInt.
     */
    public int IsAutoTriggerEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GtGM"));

        if (result.getRawResult().length != 4)
            return -1;
        else
            return KDCConverter.ToInt(result.getRawResult());
    }

    public boolean EnableAutoTrigger(boolean enable)
    {
        // The boolean goes to a KDCCommand overload, so no "#" terminator is added here.
        return execCommand(new KDCCommand("GtSM", enable)).getStatus();
    }

    /**
     * A null password or "0" sends GW0, which removes the password. Any other value must be
     * exactly 5 characters, each accepted by PasswordValue after uppercasing; for example "ab12c"
     * becomes "AB12C" before it is checked and sent with GW1.
     */
    public boolean SetMenuPassword(String password)
    {
        if (password != null && !password.equals("0"))
        {
            if (password.length() != 5)
                return false;

            // Locale.US keeps the uppercasing independent of the default locale; under Turkish
            // rules, for example, 'i' would not become 'I'.
            password = password.toUpperCase(Locale.US);

            for (int i = 0; i < 5; i++)
            {
                if (KDCConstantsPrivate.KDC.PasswordValue.GetPasswordValue(password.charAt(i)) == null)
                    return false;
            }

            return execCommand(new KDCCommand("GW1", password).setTerminator("#")).getStatus();
        }
        else
            return execCommand(new KDCCommand("GW0")).getStatus();
    }

    public boolean EnableAutoMenuExit(boolean enable)
    {
        return execCommand(new KDCCommand("GX", enable)).getStatus();
    }

    public boolean IsAutoMenuExitEnabled()
    {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GX2")).getRawResult());
    }

    public boolean SetDisplayFormat(KDCConstants.DisplayFormat format)
    {
        // Sends GetValue() rather than ordinal(), so here the constant's stored value, not its
        // position, decides what goes out.
        return execCommand(new KDCCommand("GY", format.GetValue()).setTerminator("#")).getStatus();
    }

    public KDCConstants.DisplayFormat GetDisplayFormat()
    {
        return KDCConstants.DisplayFormat.GetDisplayFormat(KDCConverter.ToInt32(execCommand(new KDCCommand("GYG")).getRawResult()));
    }

    public boolean EnableGPSModulePower(boolean enable)
    {
        return execCommand(new KDCCommand("GG1", enable)).getStatus();
    }

    public boolean EnableGPSBypassDataMode(boolean enable)
    {
        return execCommand(new KDCCommand("GG2", enable)).getStatus();
    }

    public boolean ResetGPSModule()
    {
        return execCommand(new KDCCommand("GG3")).getStatus();
    }

    public boolean GPSAcquireTest()
    {
        return execCommand(new KDCCommand("GG4")).getStatus();
    }

    public boolean EnableGPSAutoPowerOff(boolean enable)
    {
        return execCommand(new KDCCommand("GG5", enable)).getStatus();
    }

    public KDCConstants.GPSPowerMode GetGPSPowerMode()
    {
        return KDCConstants.GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(execCommand(new KDCCommand("GG6G")).getRawResult()));
    }

    public boolean SetGPSPowerMode(KDCConstants.GPSPowerMode mode)
    {
        return execCommand(new KDCCommand("GG6S", mode.GetValue())).getStatus();
    }

    public int GetGPSAutoPowerOffTimeout()
    {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GG7G")).getRawResult());
    }

    public boolean SetGPSAutoPowerOffTimeout(int value)
    {
        return execCommand(new KDCCommand("GG7S", value).setTerminator("#")).getStatus();
    }

    public int GetAutoPowerOffTimeout()
    {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GG7G")).getRawResult());
    }

    public boolean SetAutoPowerOffTimeout(int value)
    {
        return execCommand(new KDCCommand("GG7S", value).setTerminator("#")).getStatus();
    }

    public boolean SetNFCDataFormat(KDCConstants.NFCDataFormat format)
    {
        // Passes the ordinal as a String, so the String overload of KDCCommand is used instead of
        // the int overload the other setters call.
        return execCommand(new KDCCommand("GRDS", format.ordinal() + "").setTerminator("#")).getStatus();
    }

    public KDCConstants.NFCDataFormat GetNFCDataFormat()
    {
        return KDCConstants.NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(execCommand(new KDCCommand("GRDG")).getRawResult()));
    }

    public boolean IsNFCPowerEnabled()
    {
        // For a reader without NFC this returns false with no command sent, which looks the same
        // as NFC power being off.
        if (!IsNFCSupported())
            return false;

        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRNG")).getRawResult());
    }

    public boolean EnableNFCPower(boolean enable)
    {
        if (!IsNFCSupported())
            return false;

        return execCommand(new KDCCommand("GRNS", enable)).getStatus();
    }

    public boolean IsNFCUIDOnlyEnabled()
    {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRFG")).getRawResult());
    }

    public boolean EnableNFCUIDOnly(boolean enable)
    {
        return execCommand(new KDCCommand("GRFS", enable)).getStatus();
    }

    public boolean IsNFCExtendedFormatEnabled()
    {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRfG")).getRawResult());
    }

    public boolean EnableNFCExtendedFormat(boolean enable)
    {
        return execCommand(new KDCCommand("GRfS", enable)).getStatus();
    }

    public boolean IsNFCInstalled()
    {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRQN")).getRawResult());
    }

    public boolean WriteNDEFDataToNFCTag(byte[] data)
    {
        if (!IsNFCSupported())
            return false;

        if (data == null || data.length < 1)
            return false;

        // NDEF TLV: type 0x03, length, value, terminator 0xFE
        byte[] extendedData = new byte[data.length + 3];
        extendedData[0] = 0x03;
        extendedData[1] = (byte) (data.length);
        extendedData[data.length + 2] = (byte) 0xfe;
        System.arraycopy(data, 0, extendedData, 2, data.length);
        execCommand(new KDCCommand("GRW", extendedData.length, extendedData));

        return true;
    }

    public boolean WriteBinaryDataToNFCTag(byte[] data, int length)
    {
        if (!IsNFCSupported())
            return false;

        if (data == null || length < 1)
            return false;

        // The bytes go out as given, without the TLV wrapping used by WriteNDEFDataToNFCTag, and
        // the caller's length is passed through unchanged.
        execCommand(new KDCCommand("GRW", length, data));
        return true;
    }

    /**
     * Only IsMSRSupported() is checked here, not isMSRICAttached(). Disabling just clears the flag
     * and leaves aesKey as it was.
     */
    public boolean EnableDecryptMSRData(boolean enable, String key, KDCConstants.AESBitLengths keyLength)
    {
        if (!IsMSRSupported())
            return false;

        isDecryptEnabled = enable;

        if (isDecryptEnabled)
        {
            if (key == null)
            {
                // When the caller gives no key, both the key and its length are read from the
                // device, and any keyLength the caller passed is replaced.
                key = GetAESKey();
                keyLength = GetAESKeyLength();
            }
            if (key == null || keyLength == null)
            {
                isDecryptEnabled = false;
                return false;
            }

            // The key is truncated or zero-padded to the configured size. If GetValue() returned
            // 16, a key "ABC" would fill the first 3 bytes and leave 13 zero bytes. getBytes()
            // uses the platform default charset.
            aesKey = new byte[keyLength.GetValue()];
            Arrays.fill(aesKey, (byte) 0);
            System.arraycopy(key.getBytes(), 0, aesKey, 0, Math.min(key.getBytes().length, aesKey.length));
        }

        return true;
    }

    public String GetAESKey()
    {
        // The gate stops only when MSR is unsupported and no MSR IC is attached; either condition
        // alone lets the command run. The other MSR methods use the same check.
        if (!IsMSRSupported() && !isMSRICAttached())
            return null;

        return execCommand(new KDCCommand("GnMKG")).getResult();
    }

    public boolean SetAESKey(String key)
    {
        if (!IsMSRSupported() && !isMSRICAttached())
            return false;

        if (key != null)
            return execCommand(new KDCCommand("GnMKS", KDCConverter.ToHexString((byte) key.length()) + "#" + key).setTerminator("#")).getStatus();

        return false;
    }

    public KDCConstants.AESBitLengths GetAESKeyLength()
    {
        // This getter has no support gate, unlike SetAESKeyLength.
        return KDCConstants.AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMkG")).getRawResult()));
    }

    public boolean SetAESKeyLength(KDCConstants.AESBitLengths keyLength)
    {
        if (!IsMSRSupported() && !isMSRICAttached())
            return false;

        return execCommand(new KDCCommand("GnMkS", keyLength.ordinal()).setTerminator("#")).getStatus();
    }

    public KDCPartialDataOptions GetMSRPartialDataOption()
    {
        if (!IsMSRSupported() && !isMSRICAttached())
            return null;

        // Three separate device queries run in order: start position, length, action. Because the
        // same gate was just passed, the two int getters will not return their -1 sentinel here.
        return new KDCPartialDataOptions(GetPartialDataMSRStartPosition(), GetPartialDataMSRLength(), GetPartialDataMSRAction());
    }

    public void SetMSRPartialDataOption(KDCPartialDataOptions options)
    {
        if (!IsMSRSupported() && !isMSRICAttached())
            return;

        // The setters run in the order start, length, action, and their boolean results are not
        // passed back to the caller.
        SetPartialDataMSRStartPosition(options.GetStartingPosition());
        SetPartialDataMSRLength(options.GetLength());
        SetPartialDataMSRAction(options.GetDataAction());
    }

    public int GetPartialDataMSRStartPosition()
    {
        if (!IsMSRSupported() && !isMSRICAttached())
            return -1;

        // -1 means the gate failed; any other value is the converted device reply.
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GnMPOG")).getRawResult());
    }

    public boolean SetPartialDataMSRStartPosition(int value)
    {
        if (!IsMSRSupported() && !isMSRICAttached())
            return false;

        return execCommand(new KDCCommand("GnMPOS", value).setTerminator("#")).getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDataMSRAction()
    {
        // No support gate here, unlike the other partial-data methods.
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMPTG")).getRawResult()));
    }

    public boolean SetPartialDataMSRAction(KDCConstants.PartialDataAction action)
    {
        if (!IsMSRSupported() && !isMSRICAttached())
            return false;

        return execCommand(new KDCCommand("GnMPTS", action.ordinal()).setTerminator("#")).getStatus();
    }

    public int GetPartialDataMSRLength()
    {
        if (!IsMSRSupported() && !isMSRICAttached())
            return -1;

        return KDCConverter.ToInt32(execCommand(new KDCCommand("GnMPLG")).getRawResult());
    }

    public boolean SetPartialDataMSRLength(int length)
    {
        if (!IsMSRSupported() && !isMSRICAttached())
            return false;

        // The length goes out as a hex string, while SetPartialDataMSRStartPosition sends its
        // value as an int.
        return execCommand(new KDCCommand("GnMPLS", KDCConverter.ToHexString(length)).setTerminator("#")).getStatus();
    }

    public KDCConstants.MSRCardType GetMSRCardType()
    {
        return KDCConstants.MSRCardType.GetMSRCardType(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMYG")).getRawResult()));
    }

    public boolean SetMSRCardType(KDCConstants.MSRCardType cardType)
    {
        if (!IsMSRSupported() && !isMSRICAttached())
            return false;

        return execCommand(new KDCCommand("GnMYS", cardType.ordinal() + "").setTerminator("#")).getStatus();
    }

    public boolean IsMSRSentinelEnabled()
    {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnMIG")).getRawResult());
    }

    public boolean EnableMSRSentinel(boolean enable)
    {
        return execCommand(new KDCCommand("GnMIS", enable).setTerminator("#")).getStatus();
    }

    /**
     * Asks the device on every call, and only when IsMSRICSupported() is true; the result is the
     * command status.
     */
    public boolean IsMSRICModuleAttached()
    {
        if (!IsMSRICSupported())
            return false;

        return execCommand(new KDCCommand("GnIQ")).getStatus();
    }

    public String SendMSRICData(String data)
    {
        if (!isMSRICAttached())
            return null;

        // The request must be non-empty hex with an even number of digits and at most 514
        // characters, which is 257 bytes.
        if (data == null || data.isEmpty() || (data.length() % 2) != 0 || data.length() > 514)
            return null;

        if (!data.matches("[0-9a-fA-F]+"))
            return null;

        // The byte count is written as four uppercase hex digits; for example "00A4" is 2 bytes
        // and gives the payload "0002;00A4".
        String len = String.format(Locale.US, "%04X", (data.length() / 2) & 0xFFFF);
        String sendCmd = String.format(Locale.US, "%s;%s", len, data);

        // The longer wait time (10000) is set because this exchange passes data through to the
        // attached module.
        KDCCommandResult result = execCommand(new KDCCommand("GnIA", sendCmd).setTerminator("#").setWaitTime(10000));

        if (result.getStatus())
            return result.getResult();

        return null;
    }

    public byte[] SendMSRICData(byte[] requestBytes)
    {
        if (!isMSRICAttached())
            return null;

        // Uses the same 257-byte limit as the String form, checked on the byte count directly.
        if (requestBytes == null || requestBytes.length == 0 || requestBytes.length > 257)
            return null;

        String len = String.format(Locale.US, "%04X", requestBytes.length & 0xFFFF);
        String reqStr = KDCConverter.ToHexString(requestBytes);
        // Example: bytes {0x00, 0xA4, 0x04} give "0003;" followed by their hex string.
        String sendCmd = String.format(Locale.US, "%s;%s", len, reqStr);

        KDCCommandResult result = execCommand(new KDCCommand("GnIA", sendCmd).setTerminator("#").setWaitTime(10000));

        // The ASCII-hex reply is turned back into bytes, so both overloads speak hex on the wire
        // but differ in what the caller sees.
        if (result.getStatus())
            return KDCConverter.ASCIIHexString2HexArray(result.getResult());

        return null;
    }

    public boolean SetFailureAlertBeep()
    {
        return execCommand(new KDCCommand("GMB0")).getStatus();
    }

    public boolean SetSuccessAlertBeep()
    {
        return execCommand(new KDCCommand("GMB1")).getStatus();
    }

    public boolean SetCustomBeepTone(int i1, int i2, int i3)
    {
        // Integer.toHexString gives lowercase hex without padding, so 1000, 200 and 3 become
        // "3e8#c8#3"; a negative value would turn into eight hex digits of its two's-complement
        // form.
        return execCommand(new KDCCommand("GMBC", Integer.toHexString(i1) + "#" + Integer.toHexString(i2) + "#" + Integer.toHexString(i3)).setTerminator("#")).getStatus();
    }

    public boolean SetCustomVibration(int i1, int i2, int i3)
    {
        return execCommand(new KDCCommand("GMVC", Integer.toHexString(i1) + "#" + Integer.toHexString(i2) + "#" + Integer.toHexString(i3)).setTerminator("#")).getStatus();
    }

    public boolean SetLEDState(KDCConstants.LEDState state)
    {
        return execCommand(new KDCCommand("GML", state.ordinal()).setTerminator("#")).getStatus();
    }

    public boolean SetLEDControlMode(KDCLedState.LEDControlMode mode)
    {
        return execCommand(new KDCCommand("GnlS", mode.ordinal()).setTerminator("#")).getStatus();
    }

    public KDCLedState.LEDControlMode GetLEDControlMode()
    {
        // Converted with ToInt32Ex instead of ToInt32, and the same converter is used in
        // GetLEDBrightnessLevel.
        return KDCLedState.LEDControlMode.GetMode(KDCConverter.ToInt32Ex(execCommand(new KDCCommand("GnlG")).getRawResult()));
    }

    public boolean SetLEDStateEx(List<KDCLedState> ledStates)
    {
        if (ledStates == null || ledStates.isEmpty())
            return false;

        StringBuilder sb = new StringBuilder();

        for (KDCLedState state : ledStates)
        {
            // Entries with a null id or color are skipped silently. If every entry is skipped, the
            // string is empty and length 0 is sent.
            if (state.getId() != null && state.getColor() != null)
            {
                // Each accepted entry adds 14 hex characters: id, on flag, brightness and color as
                // two digits each, and RGB as six. Two accepted entries therefore send a length of
                // 28.
                sb.append(String.format(Locale.ENGLISH, "%02X", state.getId().ordinal()));
                sb.append(String.format(Locale.ENGLISH, "%02X", state.isOn() ? 1 : 0));
                sb.append(String.format(Locale.ENGLISH, "%02X", state.getBrightness()));
                sb.append(String.format(Locale.ENGLISH, "%02X", state.getColor().ordinal()));
                sb.append(String.format(Locale.ENGLISH, "%06X", state.getRgb()));
            }
        }

        String strData = sb.toString();

        // The length passed is the character count of the hex string, not a byte count.
        return execCommand(new KDCCommand("GnlL", strData.length(), strData).setTerminator("#")).getStatus();
    }

    public boolean SetLEDBrightnessLevel(int level)
    {
        return execCommand(new KDCCommand("GnkS", level).setTerminator("#")).getStatus();
    }

    public int GetLEDBrightnessLevel()
    {
        return KDCConverter.ToInt32Ex(execCommand(new KDCCommand("GnkG")).getRawResult());
    }

    public boolean SetBrightnessLevel(KDCConstants.BrightnessLevel level)
    {
        return execCommand(new KDCCommand("GMOS", level.ordinal()).setTerminator("#")).getStatus();
    }

    public KDCConstants.BrightnessLevel GetBrightnessLevel()
    {
        return KDCConstants.BrightnessLevel.GetBrightnessLevel(KDCConverter.ToInt32(execCommand(new KDCCommand("GMOG")).getRawResult()));
    }

    public boolean SetLanguage(KDCConstants.Language language)
    {
        return execCommand(new KDCCommand("GnOLS", language.GetValue()).setTerminator("#")).getStatus();
    }

    public KDCConstants.Language GetLanguage()
    {
        return KDCConstants.Language.GetLanguage(KDCConverter.ToInt32(execCommand(new KDCCommand("GnOLG")).getRawResult()));
    }

    public boolean SetPartialDisplayActionFlag(KDCConstants.PartialDataAction action)
    {
        // Sends the same Gpt command as SetPartialDisplayAction but does not check for null, so a
        // null action throws NullPointerException on ordinal().
        return execCommand(new KDCCommand("Gpt", action.ordinal()).setTerminator("#")).getStatus();
    }

    public boolean SetPartialDisplayAction(KDCConstants.PartialDataAction action)
    {
        // Rejecting null here avoids the NullPointerException that action.ordinal() would throw.
        if (action == null)
            return false;

        return execCommand(new KDCCommand("Gpt", action.ordinal()).setTerminator("#")).getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDisplayAction()
    {
        // Reuses PartialDataAction.GetActionFlag, the lookup also used by the MSR partial-data
        // action getter.
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(execCommand(new KDCCommand("Gpt2")).getRawResult()));
    }

    public boolean EnableAutoReconnect(boolean enable)
    {
        return execCommand(new KDCCommand("bTRS", enable)).getStatus();
    }

    public boolean IsAutoReconnectEnabled()
    {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bTRG")).getRawResult());
    }

    public boolean EnableWakeupLeadingNullBytes(boolean enable)
    {
        // The flag selects between two command codes instead of being sent as an argument.
        return execCommand(new KDCCommand(enable ? "bTW1" : "bTW0")).getStatus();
    }

    public KDCConstants.DataFormat GetCurrentDataFormat()
    {
        // Stays null until kdcDeviceInfo is assigned, so callers must handle a null format.
        if (kdcDeviceInfo != null)
            return kdcDeviceInfo.GetDataFormat();

        return null;
    }

    public KDCConnectionListener GetKDCConnectionListener()
    {
        // The three listener fields are independent slots, and setting one does not clear the
        // others.
        return kdcConnectionListener;
    }

    public void SetKDCConnectionListener(KDCConnectionListener listener)
    {
        kdcConnectionListener = listener;
    }

    public KDCConnectionListenerEx GetKDCConnectionListenerEx()
    {
        return kdcConnectionListenerEx;
    }

    public void SetKDCConnectionListenerEx(KDCConnectionListenerEx listener)
    {
        kdcConnectionListenerEx = listener;
    }

    public KDCConnectionListenerEx2 GetKDCConnectionListenerEx2()
    {
        return kdcConnectionListenerEx2;
    }
//endregion Public methods
}
