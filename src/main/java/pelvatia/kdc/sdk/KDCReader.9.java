package pelvatia.kdc.sdk;

import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is the UHF part of the reader. Most methods first check UHF support or module attachment,
 * and if that check fails they return false, -1 or null without sending a command. Getters that
 * check status also return -1 or null when the device reports failure.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    private KDCDeviceInfo kdcDeviceInfo;

    private boolean isUniqueUhfEnabled;
    /**
     * Cleared on every SendUHFUniqueTag call, including the disabling path, and by
     * ClearUHFUniqueTag.
     */
    private final Map<String, String> uniqueUhfData;

    /**
     * Set UHF read tag mode.
     * @param mode UHF read tag mode.
     * @return Result of setting mode command.
     */
    public boolean SetUHFReadTagMode(KDCConstants.UHFReadTagMode mode) {
        boolean isResultStatus = false;
        if (IsUHFSupported() && mode != null) {
            String keyUHFStopScan = "GRUsS";
            // ACTIVE sends true with the first command and stops there. Any other mode sends false
            // and then sends the second command only if the first succeeded; its flag is true only
            // for MULTIPLE. A null mode sends nothing and returns false.
            KDCCommand command = new KDCCommand(keyUHFStopScan, (mode == KDCConstants.UHFReadTagMode.ACTIVE));
            KDCCommandResult result = execCommand(command);
            isResultStatus = result.getStatus();
            if (isResultStatus && mode != KDCConstants.UHFReadTagMode.ACTIVE) {
                // Non-active modes also set single or multiple reading
                String keyUHFReadOption = "GROS";
                KDCCommand readOptionCommand = new KDCCommand(keyUHFReadOption, (mode == KDCConstants.UHFReadTagMode.MULTIPLE));
                isResultStatus = execCommand(readOptionCommand).getStatus();
            }
        }
        return isResultStatus;
    }

    /**
     * Read UHF stop option of active read.
     * @return true if the stop option is enabled.
     */
    public boolean IsUHFStopActiveReadEnabled() {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFStopOption = "GRUoG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFStopOption));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * Set UHF stop option of active read.
     * @param enable Add UHF read stop option.
     * @return Result of enable UHF read stop option.
     */
    public boolean EnableUHFStopActiveRead(boolean enable) {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFStopOption = "GRUoS";
        KDCCommand command = new KDCCommand(keyUHFStopOption, enable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * @return UHF Beep Count of repeat read, or -1 on failure.
     */
    public int GetUHFBeepCount() {
        if (!IsUHFSupported()) {
            return -1;
        }

        String keyUHFBeepCount = "GRUcG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFBeepCount));
        if (result.getStatus()) {
            return KDCConverter.ToInt32(result.getRawResult());
        }
        return -1;
    }

    /**
     * Set UHF Beep Count in Continuous Read Mode.
     * @param count Beep count, limited to 0~50.
     * @return Result of set UHF Beep count command.
     */
    public boolean SetUHFBeepCount(int count) {
        if (!IsUHFSupported()) {
            return false;
        }

        // Out-of-range counts are clamped rather than rejected: 75 is sent as 50, and -3 as 0.
        if (count < 0)
            count = 0;
        else if (count > 50)
            count = 50;

        String keyUHFBeepCount = "GRUcS";
        KDCCommand command = new KDCCommand(keyUHFBeepCount, count);
        // Commands that carry a numeric or text value set a "#" terminator here. Plain boolean
        // toggles do not.
        command.setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Read UHF Store Data
     * @return true if store data option is enabled.
     */
    public boolean IsUHFStoreDataEnabled() {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFStoreData = "GRUrG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFStoreData));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * Enable UHF Store Data
     * @param enable Enable(true) or disable(false) UHF Store Data option.
     * @return Result of enable UHF store data option.
     */
    public boolean EnableUHFStoreData(boolean enable) {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFStoreData = "GRUrS";
        KDCCommand command = new KDCCommand(keyUHFStoreData, enable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Read UHF Charging
     * @return true if charging setting is enabled.
     */
    public boolean IsUHFChargingEnabled() {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFCharging = "GRUpG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFCharging));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * Enable UHF Charging
     * @return Result of enable UHF charging option.
     */
    public boolean EnableUHFCharging(boolean enable) {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFCharging = "GRUpS";
        KDCCommand command = new KDCCommand(keyUHFCharging, enable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Enable UHF Burst Mode
     * @return Result of enable UHF burst mode.
     */
    public boolean EnableUHFBurstMode() {
        if (!isUHFAttached()) {
            return false;
        }

        KDCCommandResult result = execCommand(new KDCCommand("GRUf"));
        return result.getStatus();
    }

    /**
     * Is UHF Burst Mode enabled
     * @return true if burst mode is enabled.
     */
    public boolean IsUHFBurstModeEnabled() {
        if (!isUHFAttached()) {
            return false;
        }

        String keyUHFBurstType = "GRUBG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFBurstType));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * Enable UHF Burst Mode
     * @param enable Enable(true) or disable(false) UHF Burst mode.
     * @return Result of setting UHF burst mode.
     */
    public boolean EnableUHFBurstMode(boolean enable) {
        if (!isUHFAttached()) {
            return false;
        }

        String keyUHFBurstType = "GRUBS";
        KDCCommand command = new KDCCommand(keyUHFBurstType, enable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Is UHF key event (keypressed, keyreleased) enabled.
     * @return true if key event enabled, false otherwise.
     */
    public boolean IsUHFKeyEventEnabled() {
        if (!isUHFAttached()) {
            return false;
        }

        String keyGetKeyEvent = "GRUGG";
        KDCCommandResult result = execCommand(new KDCCommand(keyGetKeyEvent));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * Enables key event (keypressed, keyreleased).
     * @param enabled true Enable key event, false otherwise.
     * @return the result of enable UHF key event option.
     */

    public boolean EnableUHFKeyEvent(boolean enabled) {
        if (!isUHFAttached()) {
            return false;
        }

        String keySetKeyEvent = "GRUGS";
        KDCCommandResult result = execCommand(new KDCCommand(keySetKeyEvent, enabled));
        return result.getStatus();
    }

    /**
     * Check if UHF module is attached
     * @return Is UHF module attached or not.
     */
    public boolean IsUHFModuleAttached() {
        if (!IsUHFSupported()) {
            return false;
        }

        KDCCommandResult result = execCommand(new KDCCommand("GRUQ"));
        return result.getStatus();
    }

    /**
     * Read UHF region
     * @return UHF region setting.
     */
    public KDCConstants.UHFRegion GetUHFRegion() {
        if (!isUHFAttached()) {
            return null;
        }

        String keyUHFRegion = "GRUCG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFRegion).setWaitTime(5000));
        return KDCConstants.UHFRegion.getRegion(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * Set UHF region.
     * @return Result of setting UHF region.
     */
    public boolean SetUHFRegion(KDCConstants.UHFRegion region) {
        if (!isUHFAttached() || region == null) {
            return false;
        }

        String keySetUHFRegion = "GRUCS";
        KDCCommand command = new KDCCommand(keySetUHFRegion, region.GetValue());
        command.setTerminator("#").setWaitTime(5000);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Execute Smart Hopping of UHF module
     * @return Result of executing UHF Smart hopping.
     */
    public boolean ExecuteUHFSmartHopping() {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFSmartHopping = "GRUH";
        // Hopping gets a 10 s wait, longer than the 5 s used for region, power and channel
        // settings.
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFSmartHopping).setWaitTime(10000));
        return result.getStatus();
    }

    /**
     * Is UHF smart hopping is enabled.
     * @return true if UHF smart hopping is enabled.
     */
    public boolean IsUHFSmartHoppingEnabled() {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFSmartHopping = "GRUhG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFSmartHopping));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * Enable UHF Smart Hopping
     * @return Result of enable UHF smart hopping command.
     */
    public boolean EnableUHFSmartHopping(boolean enable) {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFSmartHopping = "GRUhS";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFSmartHopping, enable));
        return result.getStatus();
    }

    /**
     * Cancel UHF reading.
     */
    public void CancelUHFReading() {
        if (!IsUHFSupported()) {
            return;
        }

        String keyUHFReading = "a";
        // The command is sent through the no-wait path with wakeup turned off, and no result is
        // checked.
        execCommandNoWait(new KDCCommand(keyUHFReading).setWakeupNeeded(false));
    }

    /**
     * UHF module type.
     * @return UHF module type.
     */
    public KDCConstants.UHFModuleType GetUHFModuleType() {
        if (!IsUHFSupported()) {
            return null;
        }

        String keyUHFModuleType = "GRUm";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFModuleType));
        if (result.getStatus()) {
            return KDCConstants.UHFModuleType.getModuleType(KDCConverter.ToInt32Ex(result.getRawResult()));
        }
        return null;
    }

    /**
     * Get UHF Power Level.
     * @return the power level, or -1 on failure.
     */
    public int GetUHFPowerLevelEx() {
        if (!IsUHFSupported()) {
            return -1;
        }

        // Without device info the module type is treated as MODULE_DETACHED, which takes the
        // default branch.
        KDCConstants.UHFModuleType disconnectedModuleType = (kdcDeviceInfo != null) ? kdcDeviceInfo.getUhfModuleType() : KDCConstants.UHFModuleType.MODULE_DETACHED;
        switch (disconnectedModuleType) {
            case MODULE_0_5W_TYPE1:
            case MODULE_1_0W_TYPE1:
            case MODULE_1_0W_TYPE2: {
                String keyUHFPowerLevel = "GRUAG";
                KDCCommandResult result = execCommand(new KDCCommand(keyUHFPowerLevel));
                if (result.getStatus()) {
                    // These module types report the level minus 18, so the offset is added back
                    // and a raw 12 returns 30. Other types report the level directly.
                    return KDCConverter.ToInt32(result.getRawResult()) + 18;
                }
                break;
            }
            default: {
                String keyUHFPowerLevel = "GRUIG";
                KDCCommandResult result = execCommand(new KDCCommand(keyUHFPowerLevel));
                if (result.getStatus()) {
                    return KDCConverter.ToInt32Ex(result.getRawResult());
                }
                break;
            }
        }
        return -1;
    }

    /**
     * Set UHF Power Level.
     * @param enhancedLevel Power level.
     * @return Result of set UHF power level command.
     */
    public boolean SetUHFPowerLevelEx(int enhancedLevel) {
        if (!isUHFAttached()) {
            return false;
        }

        KDCConstants.UHFModuleType disconnectedModuleType = (kdcDeviceInfo != null) ? kdcDeviceInfo.getUhfModuleType() : KDCConstants.UHFModuleType.MODULE_DETACHED;
        switch (disconnectedModuleType) {
            case MODULE_0_5W_TYPE1:
            case MODULE_1_0W_TYPE1:
            case MODULE_1_0W_TYPE2: {
                // This reverses the getter's offset, so 30 is sent as 12. Levels below 18 send
                // nothing and return false.
                int level = enhancedLevel - 18;
                if (level >= 0) {
                    String keyUHFPowerLevel = "GRUAS";
                    KDCCommand command = new KDCCommand(keyUHFPowerLevel, level);
                    command.setTerminator("#").setWaitTime(5000);
                    KDCCommandResult result = execCommand(command);
                    return result.getStatus();
                }
                break;
            }
            default: {
                String keyUHFPowerLevel = "GRUIS";
                KDCCommand command = new KDCCommand(keyUHFPowerLevel, enhancedLevel);
                command.setTerminator("#").setWaitTime(5000);
                KDCCommandResult result = execCommand(command);
                return result.getStatus();
            }
        }
        return false;
    }

    /**
     * Get UHF Power Timeout
     * @return a value of UHF power timeout, or -1 on failure.
     */
    public int GetUHFPowerTimeout() {
        if (!IsUHFSupported()) {
            return -1;
        }

        String keyUHFPowerTimeout = "GRUzG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFPowerTimeout));
        if (result.getStatus()) {
            return KDCConverter.ToInt32(result.getRawResult());
        }
        return -1;
    }

    /**
     * Set UHF Power Timeout
     * @param timeout UHF power timeout value.
     * @return true if configuring UHF power timeout is successful.
     */
    public boolean SetUHFPowerTimeout(int timeout) {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFPowerTimeout = "GRUzS";
        KDCCommand command = new KDCCommand(keyUHFPowerTimeout, timeout);
        command.setTerminator("#").setWaitTime(5000);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Get UHF Read TID Length
     * @return the TID read length, or -1 on failure.
     */
    public int GetUHFReadTIDLength() {
        if (!IsUHFSupported()) {
            return -1;
        }

        String keyReadTidLength = "GRUXG";
        KDCCommandResult result = execCommand(new KDCCommand(keyReadTidLength));
        if (result.getStatus()) {
            return KDCConverter.ToInt32(result.getRawResult());
        }
        return -1;
    }

    /**
     * Set UHF Read TID Length, limited to 0~31.
     */
    public boolean SetUHFReadTIDLength(int length) {
        if (!IsUHFSupported()) {
            return false;
        }

        // The length is clamped to 0..31, so 40 is sent as 31.
        if (length < 0)
            length = 0;
        else if (length > 31)
            length = 31;

        String keyReadTidLength = "GRUXS";
        KDCCommand command = new KDCCommand(keyReadTidLength, length);
        command.setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Get UHF Read TID Address
     * @return a value of address of reading tag ID, or -1 on failure.
     */
    public int GetUHFReadTIDAddress() {
        if (!IsUHFSupported()) {
            return -1;
        }

        String keyReadTidAddress = "GRUJG";
        KDCCommandResult result = execCommand(new KDCCommand(keyReadTidAddress));
        if (result.getStatus()) {
            return KDCConverter.ToInt32(result.getRawResult());
        }
        return -1;
    }

    /**
     * Set UHF Read TID Address, limited to 0~31.
     */
    public boolean SetUHFReadTIDAddress(int address) {
        if (!IsUHFSupported()) {
            return false;
        }

        // The address is clamped to 0..31 in the same way as the TID length.
        if (address < 0)
            address = 0;
        else if (address > 31)
            address = 31;

        String keyReadTidAddress = "GRUJS";
        KDCCommand command = new KDCCommand(keyReadTidAddress, address);
        command.setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Is UHF auto session control enabled.
     * @return true if UHF auto session control enabled, false otherwise.
     */
    public boolean IsUHFAutoSessionControlEnabled() {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFAutoSessionControl = "GRUkG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFAutoSessionControl));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * Enable UHF auto session control
     * @return Result of enable UHF auto session control.
     */
    public boolean EnableUHFAutoSessionControl(boolean enable) {
        if (!IsUHFSupported()) {
            return false;
        }

        String keyUHFAutoSessionControl = "GRUkS";
        KDCCommand command = new KDCCommand(keyUHFAutoSessionControl, enable);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Get UHF auto session control timeout
     * @return a value of UHF auto session control timeout, or -1 on failure.
     */
    public int GetUHFAutoSessionControlTimeout() {
        if (!IsUHFSupported()) {
            return -1;
        }

        String keyUHFAutoSessionControlTimeout = "GRUjG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFAutoSessionControlTimeout));

        if (result.getStatus()) {
            return KDCConverter.ToInt32(result.getRawResult());
        }
        return -1;
    }

    /**
     * Set UHF auto session control timeout
     * @param seconds 1~600 seconds.
     * @return true if setting UHF auto session control timeout is successful.
     */
    public boolean SetUHFAutoSessionControlTimeout(int seconds) {
        if (!isUHFAttached()) {
            return false;
        }

        // The timeout is clamped to 1..600 seconds: 0 is sent as 1, and 900 as 600.
        if (seconds < 1)
            seconds = 1;
        else if (seconds > 600)
            seconds = 600;

        String keyUHFAutoSessionControlTimeout = "GRUjS";
        KDCCommand command = new KDCCommand(keyUHFAutoSessionControlTimeout, seconds);
        command.setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /**
     * Enables (or disables) sending unique UHF tag data for the next reading job.
     * The stored unique data is cleared first.
     * @param uniqueType Unique Type. EPC, TID and EPC_TID set the matching UHF data type; other types disable the unique option.
     * @return Result of setting unique uhf tag option. TRUE if it is disabling setting.
     */
    public boolean SendUHFUniqueTag(KDCConstants.UHFUniqueType uniqueType) {
        if (!IsConnected() || !IsUHFSupported()) {
            return false;
        }

        uniqueUhfData.clear();

        KDCConstants.UHFDataType dataType;
        // uniqueType must not be null, because switching on a null enum throws
        // NullPointerException.
        switch (uniqueType) {
            case EPC:
                dataType = KDCConstants.UHFDataType.EPC;
                break;
            case TID:
                dataType = KDCConstants.UHFDataType.TID;
                break;
            case EPC_TID:
                dataType = KDCConstants.UHFDataType.EPC_TID;
                break;
            default:
                // Disabling sends no device command, so it always reports success.
                isUniqueUhfEnabled = false;
                return true;
        }

        boolean dataTypeCommand = SetUHFDataType(dataType);
        // The unique flag is set only after the data type command succeeds. On failure it keeps
        // its previous value.
        if (dataTypeCommand) {
            isUniqueUhfEnabled = true;
        }
        return dataTypeCommand;
    }

    /**
     * Clear UHF unique data that SendUHFUniqueTag has read previously.
     */
    public void ClearUHFUniqueTag() {
        uniqueUhfData.clear();
    }

    /**
     * Get UHF version
     * @return Result of getting UHF version.
     */
    public String GetUHFVersion() {
        if (!isUHFAttached()) {
            return null;
        }

        String keyUHFGetVersion = "GRUv";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFGetVersion));
        if (result.getStatus()) {
            return result.getResult();
        }
        return null;
    }

    /**
     * Get UHF module version.
     * @return UHF module version.
     */
    public String GetUHFModuleVersion() {
        if (!isUHFAttached()) {
            return null;
        }

        String keyUHFGetVersion = "GRUv";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFGetVersion));
        if (result.getStatus()) {
            String moduleVersion =  result.getResult();
            // Results containing "RED4S" are returned unchanged. Any other non-empty result is
            // trimmed and prefixed with "1.", so " 2.3 " becomes "1.2.3".
            if (moduleVersion != null
                    && !moduleVersion.isEmpty()
                    && !moduleVersion.contains("RED4S")) {
                moduleVersion = "1." + moduleVersion.trim();
            }
            return moduleVersion;
        }
        return null;
    }

    /**
     * Get the list of frequency channels from UHF.
     * @return the channel list
     */
    public List<String> GetUHFChannelList() {
        if (!isUHFAttached()) {
            return null;
        }

        String keyUHFChannelList = "GRUeG";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFChannelList).setWaitTime(5000));
        if (result.getStatus()) {
            List<String> currentChannelList = new ArrayList<>();
            // A successful reply with no result text gives an empty list.
            if (result.getResult() != null) {
                String[] channelInfo = result.getResult().split(";");
                try {
                    // The reply is a hex channel count followed by one ";"-separated entry per
                    // channel. The first two characters of each entry are dropped and the rest is
                    // read as hex, so "0A000398" gives "920".
                    int channelCount = Integer.parseInt(channelInfo[0], 16);
                    // A zero count, or a count that does not match the number of entries, yields
                    // an empty list rather than null. A malformed count or entry yields null.
                    if (channelCount > 0 && channelCount == channelInfo.length - 1) {
                        channelInfo = Arrays.copyOfRange(channelInfo, 1, channelInfo.length);
                        for (String channelEntry : channelInfo) {
                            String channelNumber = channelEntry.substring(2);
                            Integer channelNumInteger = Integer.valueOf(channelNumber, 16);
                            currentChannelList.add(channelNumInteger.toString());
                        }
                        // Channels are sorted as strings, not numbers, so "1000" comes before
                        // "999".
                        Collections.sort(currentChannelList, String::compareTo);
                    }
                } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return currentChannelList;
        }
        return null;
    }

    /**
     * Set UHF Channel(frequency) list.
     * @param newChannelList the channel list
     * @param moduleType a type of UHF module
     * @param region a code of UHF region to be set
     * @return true if setting the channel list is successful.
     */
    public boolean SetUHFChannelList(List<String> newChannelList, KDCConstants.UHFModuleType moduleType, KDCConstants.UHFRegion region) {
        Map<String, String> frequencyChannelMap = KDCUHFUtils.GetUHFChannelNumberMapByRegion(region);
        List<String> frequencyTableList = KDCUHFUtils.GetUHFChannelFrequencyListByRegion(region);
        if (!isUHFAttached()
                || newChannelList == null
                || moduleType == null
                || region == null
                || frequencyChannelMap == null
                || frequencyTableList == null) {
            return false;
        }

        StringBuilder paramString = new StringBuilder();
        // Smart hopping is turned off before the list is sent, and if that fails nothing is sent.
        // This method never turns hopping back on, including when it returns false later.
        boolean isHoppingEnabled = IsUHFSmartHoppingEnabled();
        if (isHoppingEnabled) {
            if (!EnableUHFSmartHopping(false)) {
                Log.e("KDCReader", "Disabling smart hopping is failed.");
                return false;
            }
        }

        List<String> orderedNewChannelList;
        try {
            // Duplicates are dropped and the remaining channels are sorted as strings before
            // encoding.
            HashSet<String> channelListSet = new HashSet<>(newChannelList);
            orderedNewChannelList = new ArrayList<>(channelListSet);
            Collections.sort(orderedNewChannelList, String::compareTo);

            switch (moduleType) {
                case MODULE_1_0W_TYPE3:
                case MODULE_1_0W_TYPE1:
                    // These modules take a contiguous range from the lowest to the highest selected channel
                    if (newChannelList.size() >= 2) {
                        String lowerEndChannel = orderedNewChannelList.get(0).trim();
                        String upperEndChannel = orderedNewChannelList.get(orderedNewChannelList.size() - 1).trim();
                        int lowerEndIndex = frequencyTableList.indexOf(lowerEndChannel);
                        int upperEndIndex = frequencyTableList.indexOf(upperEndChannel);
                        if (lowerEndIndex != -1 && upperEndIndex != -1) {
                            // subList is a view backed by the table from KDCUHFUtils. It is only
                            // read below.
                            orderedNewChannelList = frequencyTableList.subList(lowerEndIndex, upperEndIndex + 1);
                        } else {
                            return false;
                        }
                    }
                    break;
                default:
                    break;
            }

            // The parameter is the hex count and ";", followed by the entries joined by ";" with
            // no trailing separator.
            int channelCount = orderedNewChannelList.size();
            String channelCountString = KDCConverter.ToHexString(channelCount);
            paramString.append(channelCountString).append(";");

            for (int i = 0; i < channelCount; i++) {
                String channelNumInString = orderedNewChannelList.get(i).trim();
                String channelIndex = frequencyChannelMap.get(channelNumInString);
                // A channel missing from the region's map returns false before the command is
                // sent, but by then smart hopping may already be off.
                if (channelIndex == null) {
                    return false;
                }
                // Each entry is the channel index as 2 hex digits followed by the channel number
                // as 6. Index "3" with channel "920" gives "03000398". Both must be decimal
                // strings; a non-numeric one ends in the catch below and returns false.
                String channelInformation = String.format("%02X%06X", Integer.parseInt(channelIndex), Integer.parseInt(channelNumInString));
                paramString.append(channelInformation);
                if (i < channelCount - 1) {
                    paramString.append(";");
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        //Set Channels
        String keyUHFSetChannelList = "GRUeS";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFSetChannelList, paramString.toString()).setTerminator("#").setWaitTime(5000));
        return result.getStatus();
    }

    /**
     * Start UHF User Read Write Mode until you call FinishUHFUserReadWriteMode.
     * @return true if successful
     */
    public boolean StartUHFUserReadWriteMode() {
        if (!IsUHFSupported()) {
            return false;
        }
        String keyUHFUserReadWriteMode = "GRUUS";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFUserReadWriteMode, true));
        return result.getStatus();
    }

    /**
     * Finish UHF User Read Write Mode
     * @return true if successful
     */
    public boolean FinishUHFUserReadWriteMode() {
        if (!IsUHFSupported()) {
            return false;
        }
        String keyUHFUserReadWriteMode = "GRUUS";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFUserReadWriteMode, false));
        return result.getStatus();
    }

    /**
     * Scan UHF tags for desired time and get UHF tag list described by UHF Result format.
     * @param timeout Scan timeout in milliseconds.
     * @param uhfStatus UHF status of API.
     * @return Array of UHF tag.
     */
    public ArrayList<byte[]> GetUHFTagList(int timeout, UHFStatus uhfStatus) {
        // A null status is replaced by a local instance, so the error code is then visible only
        // through the return value.
        if (uhfStatus == null) {
            uhfStatus = new UHFStatus();
        }

        // The status starts at 256. It stays there when the module is not attached or when the
        // response header does not replace it.
        uhfStatus.setErrorCode(256);
        boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
        if (!isUHFAttached())
        {
            return null;
        }

        // The device timeout is in 100 ms units and limited to 0..255. 2500 ms sends "25", and
        // 30000 ms sends "255". The reader waits for the full timeout plus 15 s, so 2500 ms waits
        // 17500 ms.
        int uhfTimeout = timeout / 100;
        if (uhfTimeout > 255) {
            uhfTimeout = 255;
        } else if (uhfTimeout < 0) {
            uhfTimeout = 0;
        }
        String strTimeout = Integer.toString(uhfTimeout);

        String keyUHFIdentification = "GRUK";
        KDCCommandResult result = execCommand(new KDCCommand(keyUHFIdentification, strTimeout).setTerminator("#").setWaitTime(timeout + 15000));
        ArrayList<byte[]> tagList = null;
        // Tags are collected only when the header parses and reports error code 0.
        if (parseUHFResponseHeader(result, uhfStatus) && uhfStatus.GetErrorCode() == 0) {
            try {
                String receivedUHFData = result.getResult().substring(5);
                String[] resultParam = receivedUHFData.split(";");

                // Remove duplicate UHF tag ID and result
                HashSet<String> hashSet = new HashSet<>();
                Collections.addAll(hashSet, resultParam);

                // The HashSet loses the order in which the device reported tags, so callers must
                // not rely on list order.
                tagList = new ArrayList<>();
                for (String eachTag : hashSet) {
                    // Empty fields, such as one after a trailing ";", are skipped.
                    if (eachTag.isEmpty()) {
                        continue;
                    }
                    if (isHexFormat) {
                        tagList.add(eachTag.getBytes());
                    } else {
                        tagList.add(KDCConverter.ASCIIHexString2HexArray(eachTag));
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        // If the code is no longer 256 but no tags were collected, it becomes 128. This also
        // covers a code of 0 whose data failed to parse. A non-empty list keeps the parsed code.
        if (uhfStatus.GetErrorCode() != 256
                && (tagList == null || tagList.isEmpty())) {
            uhfStatus.setErrorCode(128);
        }
        return tagList;
    }

    /**
     * Select UHF tag for subsequent access.
     * The tag ID string is padded with "0" up to a multiple of 4 characters.
     * @param tagID Tag ID.
     * @param uhfStatus UHF status of API.
     * @return the selected result.
     */
    public boolean SelectUHFTag(byte[] tagID, UHFStatus uhfStatus) {
        if (uhfStatus == null) {
            uhfStatus = new UHFStatus();
        }

        uhfStatus.setErrorCode(256);
        // A null or empty ID returns false with the status left at 256.
        if (tagID == null || tagID.length == 0) {
            return false;
        }

        boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
        if (!isUHFAttached())
        {
            return false;
        }

        String strTagID;
        // In hex format the bytes already hold hex text and are used as-is. Otherwise they are
        // converted to hex text.
        if (isHexFormat) {
            strTagID = new String(tagID);
        } else {
            strTagID = KDCConverter.ToHexString(tagID);
        }

        // The tag ID is padded with "0" to whole 4-character words. "ABCDEF" becomes "ABCDEF00",
        // and "ABCD" is sent unchanged.
        int strTagIDLength = strTagID.length();
        int wordSize = 4;
        int remaining = strTagIDLength % wordSize;
        if (remaining != 0) {
            StringBuilder strTagIDHexBuilder = new StringBuilder(strTagID);
            for (int i = remaining; i < wordSize; ++i) {
                strTagIDHexBuilder.append("0");
            }
            strTagID = strTagIDHexBuilder.toString();
        }

        String keyUHFTagSelect = "GRUT";
        KDCCommand command = new KDCCommand(keyUHFTagSelect, strTagID);
        command.setTerminator("#").setWaitTime(15000);
        KDCCommandResult result = execCommand(command);
        return parseUHFResponseHeader(result, uhfStatus) && uhfStatus.GetErrorCode() == 0;
    }

    /**
     * Read data of the tag memory.
     * @param accessKey Access key, truncated or padded with "0" to 8 characters.
     * @param bank Memory bank.
     * @param memoryPtr Memory pointer.
     * @param wordCount Length of data to read.
     * @param uhfStatus UHF status of API.
     * @return data of tag memory.
     */
    public byte[] ReadUHFTagMemory(byte[] accessKey, KDCConstants.UHFMemoryBank bank, int memoryPtr, int wordCount, UHFStatus uhfStatus) {
        if (uhfStatus == null) {
            uhfStatus = new UHFStatus();
        }

        uhfStatus.setErrorCode(256);
        if (accessKey == null || accessKey.length == 0) {
            return null;
        }

        boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
        if (!isUHFAttached())
        {
            return null;
        }

        // The bank is sent as its enum ordinal in two hex digits, so reordering the UHFMemoryBank
        // constants changes what the device receives. bank must not be null.
        String strBankInfo = String.format(Locale.US, "%02X", bank.ordinal() & 0xFF);

        String strAccessKey;
        if (isHexFormat) {
            strAccessKey = new String(accessKey);
        } else {
            strAccessKey = KDCConverter.ToHexString(accessKey);
        }
        // The access key is forced to exactly 8 characters: "1234" becomes "12340000", and
        // "123456789A" becomes "12345678".
        int accessKeyLength = 8;
        if (strAccessKey.length() > accessKeyLength) {
            strAccessKey = strAccessKey.substring(0, accessKeyLength);
        } else if (strAccessKey.length() < accessKeyLength) {
            StringBuilder strAccessKeyHexBuilder = new StringBuilder(strAccessKey);
            for (int i = strAccessKey.length(); i < accessKeyLength; i++) {
                strAccessKeyHexBuilder.append("0");
            }
            strAccessKey = strAccessKeyHexBuilder.toString();
        }


        // Wait time grows with the number of 128-word blocks, rounded up, at 15 s per block with a
        // 15 s floor. 300 words make 2 full blocks plus a partial one, so 3 blocks and 45000 ms.
        // 128 words or fewer, including 0, keep 15000 ms.
        int maxWordPerOperation = 128;
        int timeOutMeasure = 15000;
        int timeOutFactor = wordCount / maxWordPerOperation;
        if (wordCount % maxWordPerOperation != 0) {
            timeOutFactor += 1;
        }
        if (timeOutFactor > 1) {
            timeOutMeasure = timeOutMeasure * timeOutFactor;
        }

        // Pointer and count are cut to their low 16 bits so each fits four hex digits: 0x12345 is
        // sent as "2345". The wait time above is computed from the count before this cut.
        int wordCountUpperBound = 0xFFFF;
        memoryPtr &= wordCountUpperBound;
        String strMemoryPtr = String.format(Locale.US, "%04X", memoryPtr);
        wordCount &= wordCountUpperBound;
        String strWordCount = String.format(Locale.US, "%04X", wordCount);

        String keyUHFReadMemory = "GRUR";
        // Parameters are joined as key;bank;pointer;count, for example "12340000;03;0002;0004".
        String param = String.format(Locale.US, "%s;%s;%s;%s", strAccessKey, strBankInfo, strMemoryPtr, strWordCount);

        KDCCommandResult result = execCommand(new KDCCommand(keyUHFReadMemory, param).setTerminator("#").setWaitTime(timeOutMeasure));
        if (parseUHFResponseHeader(result, uhfStatus) && uhfStatus.GetErrorCode() == 0) {
            try {
                // The first five characters of the result are skipped and only the rest is memory
                // data. A shorter result throws here, is caught, and the method returns null.
                String receivedUHFData = result.getResult().substring(5);
                byte[] readMemoryData;
                // In hex format the text is returned as its raw characters. Otherwise the hex text
                // is converted into bytes.
                if (isHexFormat) {
                    readMemoryData = receivedUHFData.getBytes();
                } else {
                    readMemoryData = KDCConverter.ASCIIHexString2HexArray(receivedUHFData);
                }
                return readMemoryData;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
