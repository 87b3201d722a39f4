/*
 * Builds reader commands for UHF tag work (memory write, lock, kill, untraceable, select and query
 * parameters, authentication), sends each through execCommand, and checks the reply with
 * parseUHFResponseHeader. Every UHF method presets the UHFStatus error code to 256, so any early
 * exit leaves that value behind; a parsed reply replaces it with the device code. The status
 * object's data format decides whether byte arrays are already ASCII hex text or raw bytes that
 * must be hex-encoded first. The remaining methods are one-command getters and setters for the SD
 * finding settings and for firmware version strings.
 */
package pelvatia.kdc.sdk;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {

    /**
     * Read by GetInterfaceVersion and GetPowerDeliveryVersion; when it is null both return null
     * without sending any command.
     */
    private KDCDeviceInfo kdcDeviceInfo;

    /**
     * Returns true only when the reply header parses and carries error code 0. If the caller
     * passes a null status, a local one is used, so the caller cannot see the error code.
     */
    public boolean WriteUHFTagMemory(byte[] access_password, KDCConstants.UHFMemoryBank memory_bank, int offset, int word_count, byte[] data, UHFStatus status) {
        if(status == null) status = new UHFStatus();
        status.setErrorCode(256);

        if (access_password == null || data == null) return false;
        if (access_password.length == 0 || data.length == 0) return false;

        // In HEX_DECIMAL format the byte arrays hold hex digits as ASCII characters and are used
        // as text; otherwise each raw byte is converted with ToHexString.
        boolean isHexFormat = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (!isUHFAttached()) return false;

        String w_data = isHexFormat ? new String(data) : KDCConverter.ToHexString(data);
        // The memory bank is sent as its enum ordinal, so the order of the UHFMemoryBank constants
        // is part of the protocol. The offset is masked to 16 bits, so 0x12345 is sent as 2345.
        String membank = String.format(Locale.US, "%02X", (memory_bank.ordinal() & 0xFF));
        String w_offset = String.format(Locale.US, "%04X", offset & 0xFFFF);

        String pw_string = isHexFormat ? new String(access_password) : KDCConverter.ToHexString(access_password);
        // The password field is always exactly 8 hex characters: longer text is cut and shorter
        // text is right-padded with '0', so "1234" becomes "12340000".
        if (pw_string.length() > 8) pw_string = pw_string.substring(0, 8);
        else if (pw_string.length() < 8) {
            StringBuilder pw_padding_sb = new StringBuilder(pw_string);
            int padding_index = pw_string.length();
            while (padding_index < 8) {
                pw_padding_sb.append("0");
                padding_index += 1;
            }
            pw_string = pw_padding_sb.toString();
        }

        // _wordCount holds a character count, not a word count. Hex data is padded with '0' to a
        // multiple of 4 characters, one 16-bit word each. For 6 characters, pad_check is 2 and the
        // loop adds two zeros to reach 8.
        int _wordCount = w_data.length();
        final int pad_check = _wordCount % 4;
        if (pad_check != 0) {
            StringBuilder hex_data_padding_sb = new StringBuilder(w_data);
            int hex_data_padding_index = pad_check;
            while (hex_data_padding_index < 4) {
                hex_data_padding_sb.append("0");
                hex_data_padding_index += 1;
            }
            w_data = hex_data_padding_sb.toString();
        }

        // A nonzero word_count trims the data to that many words. For example, 2 words trims
        // "AABBCCDDEE00" to "AABBCCDD". If the data holds fewer words, the count drops to what the
        // data holds. Zero leaves the data whole and sends a count of 0000.
        int val_len = word_count;
        if (val_len != 0) {
            // wordCount는 4를 곱한다
            int wordC = val_len * 4;
            if (wordC < w_data.length())
                w_data = w_data.substring(0, wordC);
            else if (wordC > w_data.length()) {
                val_len = w_data.length() / 4;
            }
        }

        // wait time grows with every started block of 64 words
        int waitTime = 15000;
        // The timeout is 15000 ms per started block of 64 words. For 130 words, count is 2 with a
        // remainder, so it becomes 3 and the wait is 45000. Any count from 0 to 64 keeps 15000.
        int count = val_len / 64;
        if (val_len % 64 != 0) count++;
        if (count > 1) waitTime *= count;

        String wCount = String.format(Locale.US, "%04X", val_len & 0xFFFF);
        // The payload fields go in this order: password, bank, offset, word count, data, separated
        // by ';'.
        String cmdData = String.format(Locale.US, "%s;%s;%s;%s;%s", pw_string, membank, w_offset, wCount, w_data);
        KDCCommandResult res = execCommand(new KDCCommand("GRUW", cmdData).setTerminator("#").setWaitTime(waitTime));
        // An empty or malformed reply returns false and leaves the preset 256 in status.
        if (!parseUHFResponseHeader(res, status)) return false;

        if (status.GetErrorCode() == 0) return true;
        else return false;
    }

    /**
     * Follows the same status and password rules as WriteUHFTagMemory, but the payload is only the
     * password and the lock flags.
     */
    public boolean SetUHFTagLock(byte[] access_password, int applicationFlag, UHFStatus status) {
        if(status == null) status = new UHFStatus();
        status.setErrorCode(256);

        if (access_password == null || access_password.length == 0) return false;

        boolean isHexFormat = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (!isUHFAttached()) return false;

        String pw_string;
        pw_string = isHexFormat ? new String(access_password) : KDCConverter.ToHexString(access_password);
        if (pw_string.length() > 8) pw_string = pw_string.substring(0, 8);
        else if (pw_string.length() < 8) {
            StringBuilder pw_padding_sb = new StringBuilder(pw_string);
            int padding_index = pw_string.length();
            while (padding_index < 8) {
                pw_padding_sb.append("0");
                padding_index += 1;
            }
            pw_string = pw_padding_sb.toString();
        }

        // The flags are masked to 24 bits and sent as six hex digits, so 0x1234567 becomes 234567.
        String cmdData = String.format(Locale.US, "%s;%06X", pw_string, (applicationFlag & 0xFFFFFF));
        KDCCommandResult res = execCommand(new KDCCommand("GRUL", cmdData).setTerminator("#").setWaitTime(15000));
        if (!parseUHFResponseHeader(res, status)) return  false;

        if (status.GetErrorCode() == 0) return true;
        else return false;
    }

    /**
     * The kill command's payload is only the normalized 8-character password.
     */
    public boolean KillUHFTag(byte[] kill_password, UHFStatus status) {
        if(status == null) status = new UHFStatus();
        status.setErrorCode(256);
        
        if (kill_password == null || kill_password.length == 0) return false;

        boolean isHexFormat = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (!isUHFAttached()) return false;

        String pw_string;
        pw_string = isHexFormat ? new String(kill_password) : KDCConverter.ToHexString(kill_password);
        if (pw_string.length() > 8) pw_string = pw_string.substring(0, 8);
        else if (pw_string.length() < 8) {
            StringBuilder pw_padding_sb = new StringBuilder(pw_string);
            int padding_index = pw_string.length();
            while (padding_index < 8) {
                pw_padding_sb.append("0");
                padding_index += 1;
            }

            pw_string = pw_padding_sb.toString();
        }

        KDCCommandResult res = execCommand(new KDCCommand("GRUZ", pw_string).setTerminator("#").setWaitTime(15000));
        if (!parseUHFResponseHeader(res, status)) return  false;

        if (status.GetErrorCode() == 0) return true;
        else return false;
    }

    public boolean SetUHFUntraceable(int epc, int tid, int tid_range, int user, int kill, byte[] kill_password, UHFStatus status) {
        // The list only fixes the order in which the five settings are hex-encoded into the
        // payload.
        List<Integer> untraceble_arr = new ArrayList<>();
        if(status == null) status = new UHFStatus();
        status.setErrorCode(256);
        
        if (kill_password == null || kill_password.length == 0) return false;

        boolean isHexFormat = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
        untraceble_arr.add(epc);
        untraceble_arr.add(tid);
        untraceble_arr.add(tid_range);
        untraceble_arr.add(user);
        untraceble_arr.add(kill);

        if (!isUHFAttached()) return false;

        StringBuilder sb = new StringBuilder();
        // Each setting is masked to its low byte and followed by ';', in the order epc, tid,
        // tid_range, user, kill. The password is appended last with no trailing separator.
        for (Integer temp : untraceble_arr) {
            sb.append(KDCConverter.ToHexString(temp & 0xFF));
            sb.append(";");
        }

        String pw_string;
        pw_string = isHexFormat ? new String(kill_password) : KDCConverter.ToHexString(kill_password);
        if (pw_string.length() > 8) pw_string = pw_string.substring(0, 8);
        else if (pw_string.length() < 8) {
            StringBuilder pw_padding_sb = new StringBuilder(pw_string);
            int padding_index = pw_string.length();
            while (padding_index < 8) {
                pw_padding_sb.append("0");
                padding_index += 1;
            }
            pw_string = pw_padding_sb.toString();
        }

        sb.append(pw_string);
        KDCCommandResult res = execCommand(new KDCCommand("GRUS", sb.toString()).setTerminator("#").setWaitTime(15000));
        if (!parseUHFResponseHeader(res, status)) return  false;

        if (status.GetErrorCode() == 0) return true;
        else return false;
    }

    /**
     * The mask is normalized to whole bytes and then matched against the bit length before the
     * seven ';'-separated fields are sent.
     */
    public boolean SetUHFSelectParameter(int flags, int target, KDCConstants.UHFMemoryBank bank, int offset, int length, byte[] mask, boolean truncate, UHFStatus status) {
        if(status == null) status = new UHFStatus();
        status.setErrorCode(256);

        if (bank == null || mask == null) return false;

        StringBuilder sb = new StringBuilder();
        String _mask;

        boolean isHexFormat = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);
        // Both limits come to 64 hex digits: 64 characters of hex text, or 32 raw bytes that
        // become 64 digits once encoded. A longer mask returns false before any command is sent.
        int maskLen = isHexFormat ? 64 : 32;

        if (mask.length > maskLen) return false;
        if(!isUHFAttached()) return false;

        _mask = isHexFormat ? new String(mask) : KDCConverter.ToHexString(mask);
        // An odd-length hex mask gets one trailing '0' so it covers whole bytes; the loop runs
        // once because even_check starts at 1.
        int even_check = _mask.length() % 2;

        if (even_check != 0){
            sb.setLength(0);
            sb.trimToSize();

            sb.append(_mask);

            while (even_check < 2){
                sb.append("0");
                even_check++;
            }
            _mask = sb.toString();
        }

        // The length in bits is rounded up to bytes and then doubled to hex characters, so 20 bits
        // needs 3 bytes, or 6 characters. A shorter mask lowers length to the bits it holds (4
        // characters gives 16 bits). A longer mask is cut. A length of 0 skips both adjustments.
        int byte_len = length / 8;
        if (length % 8 != 0) byte_len ++;

        int hex_len = byte_len * 2;

        //raw_mask값에 따라 length 동적으로 변경하기
        if (hex_len != 0){
            if (hex_len > _mask.length())
            {
                length = (_mask.length() * 8) / 2;
            }
            else if (hex_len < _mask.length())
            {
                _mask = _mask.substring(0, hex_len);
            }
        }

        sb.setLength(0);
        sb.trimToSize();

        sb.append(KDCConverter.ToHexString(flags & 0xFF));
        sb.append(";");
        sb.append(KDCConverter.ToHexString(target & 0xFF));
        sb.append(";");
        sb.append(KDCConverter.ToHexString(bank.ordinal() & 0xFF));
        sb.append(";");
        // The offset is the only field passed through To4ByteArray, so it goes out as a four-byte
        // field, while the other numeric fields are masked to one byte.
        sb.append(KDCConverter.ToHexString(KDCConverter.To4ByteArray(offset)));
        sb.append(";");
        // Length is masked to one byte, so bit lengths above 255 wrap.
        sb.append(KDCConverter.ToHexString(length & 0xFF));
        sb.append(";");
        sb.append(_mask);
        sb.append(";");
        // Truncate is sent as the integer 1 or 0.
        sb.append(KDCConverter.ToHexString(truncate? 1 : 0));

        KDCCommandResult res = execCommand(new KDCCommand("GRUES", sb.toString()).setTerminator("#").setWaitTime(15000));
        if (!parseUHFResponseHeader(res, status)) return  false;

        if (status.GetErrorCode() == 0) return true;
        else return false;
    }

    /**
     * Returns null if the check fails, the header does not parse, the error code is nonzero, fewer
     * than seven fields come back, or a field fails to parse. Parse errors are printed, not
     * thrown.
     */
    public UHFResult GetUHFSelectParameter(UHFStatus status) {
        UHFResult SelectParameter = null;
        if(status == null) status = new UHFStatus();
        status.setErrorCode(256);
        
        boolean isHexFormat = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if(!isUHFAttached()) return SelectParameter;

        KDCCommandResult res = execCommand(new KDCCommand("GRUEG").setWaitTime(15000));

        if (parseUHFResponseHeader(res, status)) {
            if (status.GetErrorCode() == 0) {

                int flags = 0;
                int target = 0;
                KDCConstants.UHFMemoryBank mem_bank = null;
                int offset = 0;
                int length = 0;
                byte[] mask = null;
                boolean truncate = false;

                try {
                    // substring(5) skips the 'H' and the four-digit error code. The fields then
                    // follow the same order as the SetUHFSelectParameter payload, with the mask
                    // sixth and the truncate flag seventh.
                    String[] result_string = res.getResult().substring(5).split(";");
                    if (result_string.length < 7) return null;

                    flags = Integer.valueOf(result_string[0], 16);
                    target = Integer.valueOf(result_string[1], 16);
                    // The memory bank number is mapped back to its enum constant by getMemoryBank.
                    mem_bank = KDCConstants.UHFMemoryBank.getMemoryBank(Integer.valueOf(result_string[2], 16));
                    offset = Integer.valueOf(result_string[3], 16);
                    length = Integer.valueOf(result_string[4], 16);
                    truncate = KDCConverter.ToBoolean(result_string[6].getBytes());

                    // In HEX_DECIMAL format the mask comes back as its ASCII hex characters;
                    // otherwise it is decoded to raw bytes.
                    mask = isHexFormat ? result_string[5].getBytes() : KDCConverter.ASCIIHexString2HexArray(result_string[5]);

                    SelectParameter = new UHFResult();
                    SelectParameter.setSelectParameter(new UHFResult.SelectParameter(flags, target, mem_bank, offset, length, mask, truncate));
                } catch (NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        return SelectParameter;
    }

    /**
     * Each parameter is masked to its low byte and hex-encoded, then joined with ';' in the order
     * GetUHFQueryParameter reads back.
     */
    public boolean SetUHFQueryParameter(int session, int target, int dr, int m, int trextended, int sel, int query_q, UHFStatus status) {
        if(status == null) status = new UHFStatus();
        status.setErrorCode(256);

        if(!isUHFAttached()) return false;

        String str_session = KDCConverter.ToHexString(session & 0xFF);
        String str_target = KDCConverter.ToHexString(target & 0xFF);
        String str_dr = KDCConverter.ToHexString(dr & 0xFF);
        String str_m = KDCConverter.ToHexString(m & 0xFF);
        String str_trextended = KDCConverter.ToHexString(trextended & 0xFF);
        String str_sel = KDCConverter.ToHexString(sel & 0xFF);
        String str_query_q = KDCConverter.ToHexString(query_q & 0xFF);

        String result_string = str_session + ";" + str_target + ";" + str_dr + ";" + str_m + ";" + str_trextended + ";" + str_sel + ";" + str_query_q;

        KDCCommandResult res = execCommand(new KDCCommand("GRUYS", result_string).setTerminator("#").setWaitTime(15000));
        if (!parseUHFResponseHeader(res, status)) return  false;

        if (status.GetErrorCode() == 0) return true;
        else return false;
    }

    /**
     * Returns null on the same conditions as GetUHFSelectParameter. Otherwise it returns the seven
     * values parsed as hex in setter order.
     */
    public UHFResult GetUHFQueryParameter(UHFStatus status) {
        UHFResult query_parameter = null;
        if(status == null) status = new UHFStatus();
        status.setErrorCode(256);

        if(!isUHFAttached()) return query_parameter;

        KDCCommandResult res = execCommand(new KDCCommand("GRUYG").setWaitTime(15000));

        if (parseUHFResponseHeader(res, status)) {
            if (status.GetErrorCode() == 0) {

                int session = 0;
                int target = 0;
                int dr = 0;
                int m = 0;
                int trextended = 0;
                int sel = 0;
                int query_q = 0;

                try {
                    // Skips the 5-character header; any reply with fewer than seven ';'-separated
                    // fields yields null.
                    String[] result_string = res.getResult().substring(5).split(";");
                    if(result_string.length < 7) return null;

                    session = Integer.parseInt(result_string[0], 16);
                    target = Integer.parseInt(result_string[1], 16);
                    dr = Integer.parseInt(result_string[2], 16);
                    m =  Integer.parseInt(result_string[3], 16);
                    trextended =  Integer.parseInt(result_string[4], 16);
                    sel = Integer.parseInt(result_string[5], 16);
                    query_q = Integer.parseInt(result_string[6], 16);

                    query_parameter = new UHFResult();
                    query_parameter.setQueryParameter(new UHFResult.QueryParameter(session, target, dr, m, trextended, sel, query_q));

                } catch (NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        return query_parameter;
    }

    /**
     * Returns the tag's reply bytes on error code 0, and null otherwise. The data is normalized
     * like the select mask, with tag_access_password used as its bit length.
     */
    public byte[] AuthenticateUHFTag(int auth_type, int auth_send_len, int auth_reply_len, int tag_access_password, byte[] data, UHFStatus status) {

        byte[] return_value = null;
        StringBuilder sb = new StringBuilder();

        if(status == null) status = new UHFStatus();
        status.setErrorCode(256);

        if (data == null || data.length == 0) return null;

        boolean isHexFormat = (status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);// data format

        if (!isUHFAttached()) return null;//check support

        String _data;

        _data = isHexFormat ? new String(data) : KDCConverter.ToHexString(data);
        // Odd-length hex data gets one trailing '0' so it covers whole bytes.
        int even_check = _data.length() % 2;

        if (even_check != 0){
            sb.setLength(0);
            sb.trimToSize();

            sb.append(_data);

            while (even_check < 2){
                sb.append("0");
                even_check++;
            }
            _data = sb.toString();
        }

        // tag_access_password is read as a bit count for data. For 24, that is 3 bytes, or 6 hex
        // characters, so longer data is cut to 6. Data shorter than the count resets it to the
        // data's bits. Zero skips the adjustment.
        int byte_len = tag_access_password / 8;
        if (tag_access_password % 8 != 0) byte_len ++;

        int hex_len = byte_len * 2;

        //raw_data값에 따라 tag_access_password 동적으로 변경하기
        if (hex_len != 0){
            if (hex_len > _data.length())
            {
                tag_access_password = (_data.length() * 8) / 2;
            }
            else if (hex_len < _data.length())
            {
                _data = _data.substring(0, hex_len);
            }
        }

        sb.setLength(0);
        sb.trimToSize();// init

        // The payload is type, send length and reply length as two hex digits each, then the bit
        // count as four digits and the data, separated by ';'.
        sb.append(String.format(Locale.US, "%02X", auth_type & 0xFF));
        sb.append(";");
        sb.append(String.format(Locale.US, "%02X", auth_send_len & 0xFF));
        sb.append(";");
        sb.append(String.format(Locale.US, "%02X", auth_reply_len & 0xFF));
        sb.append(";");
        sb.append(String.format(Locale.US, "%04X", tag_access_password & 0xFFFF));
        sb.append(";");
        sb.append(_data);

        //send command
        KDCCommandResult res = execCommand(new KDCCommand("GRUN", sb.toString()).setTerminator("#").setWaitTime(15000));
        // return_value is still null here, so a reply that fails to parse returns null.
        if (!parseUHFResponseHeader(res, status)) return return_value;//parse response code

        if (status.GetErrorCode() == 0) {//success
            try {//authenticate
                // Everything after the 5-character header is the authentication reply. It is
                // returned as ASCII bytes in HEX_DECIMAL format, and decoded to raw bytes
                // otherwise.
                String tmp = res.getResult().substring(5);// return raw
                return_value = isHexFormat ? tmp.getBytes() : KDCConverter.ASCIIHexString2HexArray(tmp);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return return_value;
    }

    /**
     * Accepts a reply only if it starts with 'H' in either case followed by four hex digits, which
     * become the error code. A nonzero code still returns true, so callers must check the code
     * themselves. A reply shorter than five characters throws, is caught, and returns false with
     * status left unchanged.
     */
    private boolean parseUHFResponseHeader(KDCCommandResult response, UHFStatus status) {

        if (response == null || response.getResult() == null) return false;

        try {
            if (response.getResult().substring(0, 1).equalsIgnoreCase("H")) {
                int _errorCode = KDCConverter.ToInt32(KDCConverter.HexString2HexBytes(response.getResult().substring(1, 5)));
                if (status != null) status.setErrorCode(_errorCode);
                return true;
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The raw reply bytes are read as an integer with ToInt32Ex and mapped to the matching
     * SDFindingRange constant by value.
     */
    public KDCConstants.SDFindingRange GetSDFindingRange() {
        KDCCommandResult res = execCommand(new KDCCommand("bTS1G"));
        return KDCConstants.SDFindingRange.getSDFindingRangeByValue(KDCConverter.ToInt32Ex(res.getRawResult()));
    }

    /**
     * A null range returns false without sending anything. Otherwise the command's own status flag
     * is the result.
     */
    public boolean SetSDFindingRange(KDCConstants.SDFindingRange range) {
        if (range == null) return false;
        KDCCommandResult res = execCommand(new KDCCommand("bTS1S", range.GetValue()).setTerminator("#"));
        return res.getStatus();
    }

    /**
     * This getter and the setter pairs through EnableSDFindingStore differ only in their command
     * codes. Each getter reads the raw reply with ToBoolean, and each setter sends the flag and
     * returns the command status.
     */
    public boolean IsSDFindingHostAlertEnabled() {
        KDCCommandResult res = execCommand(new KDCCommand("bTS2G"));
        return KDCConverter.ToBoolean(res.getRawResult());
    }

    public boolean EnableSDFindingHostAlert(boolean enable) {
        KDCCommandResult res = execCommand(new KDCCommand("bTS2S", enable));
        return res.getStatus();
    }

    public boolean IsSDFindingBeepEnabled() {
        KDCCommandResult res = execCommand(new KDCCommand("bTS3G"));
        return KDCConverter.ToBoolean(res.getRawResult());
    }

    public boolean EnableSDFindingBeep(boolean enable) {
        KDCCommandResult res = execCommand(new KDCCommand("bTS3S", enable));
        return res.getStatus();
    }

    public boolean IsSDFindingVibratorEnabled() {
        KDCCommandResult res = execCommand(new KDCCommand("bTS4G"));
        return KDCConverter.ToBoolean(res.getRawResult());
    }

    public boolean EnableSDFindingVibrator(boolean enable) {
        KDCCommandResult res = execCommand(new KDCCommand("bTS4S", enable));
        return res.getStatus();
    }

    public boolean IsSDFindingStoreEnabled() {
        KDCCommandResult res = execCommand(new KDCCommand("bTS5G"));
        return KDCConverter.ToBoolean(res.getRawResult());
    }

    public boolean EnableSDFindingStore(boolean enable) {
        KDCCommandResult res = execCommand(new KDCCommand("bTS5S", enable));
        return res.getStatus();
    }

    /**
     * Works like GetSDFindingRange, mapping the reply value to an SDFindingSecurity constant.
     */
    public KDCConstants.SDFindingSecurity GetSDFindingSecurity() {
        KDCCommandResult res = execCommand(new KDCCommand("bTS6G"));
        return KDCConstants.SDFindingSecurity.getSDFindingSecurityByValue(KDCConverter.ToInt32Ex(res.getRawResult()));
    }

    /**
     * A null security setting returns false before any command is sent.
     */
    public boolean SetSDFindingSecurity(KDCConstants.SDFindingSecurity security) {
        if (security == null) return false;
        KDCCommandResult res = execCommand(new KDCCommand("bTS6S", security.GetValue()).setTerminator("#"));
        return res.getStatus();
    }

    /**
     * Only a reply of exactly 8 characters is accepted; it is returned in upper case, and anything
     * else gives null.
     */
    public String GetSDFindingCustomKeyData() {
        KDCCommandResult res = execCommand(new KDCCommand("bTS7G"));
        String result = res.getResult();
        if (result == null || result.length() != 8) return null;
        return result.toUpperCase(Locale.US);
    }

    public boolean SetSDFindingCustomKeyData(String keydata) {
        // The key must be exactly 8 hex digits in either case; anything else returns false without
        // contacting the device.
        if (keydata == null || keydata.length() != 8 || !keydata.matches("[0-9a-fA-F]+")) return false;
        KDCCommandResult res = execCommand(new KDCCommand("bTS7S", keydata).setTerminator("#"));
        return res.getStatus();
    }

    /**
     * The command is sent only when the stored model config is SKXPRO or SKX5; every other model,
     * or missing device info, gets null.
     */
    public String GetInterfaceVersion() {
        KDCConstantsPrivate.KDC.ModelConfig modelConfig = kdcDeviceInfo != null ? kdcDeviceInfo.getModelConfig() : null;
        if (modelConfig == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO || modelConfig == KDCConstantsPrivate.KDC.ModelConfig.SKX5) {
            KDCCommandResult res = execCommand(new KDCCommand("Ib"));
            return res.getResult();
        } else return null;
    }

    /**
     * Gated on the same two model configs as GetInterfaceVersion.
     */
    public String GetPowerDeliveryVersion() {
        KDCConstantsPrivate.KDC.ModelConfig modelConfig = kdcDeviceInfo != null ? kdcDeviceInfo.getModelConfig() : null;
        if (modelConfig == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO || modelConfig == KDCConstantsPrivate.KDC.ModelConfig.SKX5) {
            KDCCommandResult res = execCommand(new KDCCommand("Id"));
            return res.getResult();
        } else return null;
    }

    /**
     * Unlike the two methods above, this query is sent whatever the model is.
     */
    public String GetBootloaderVersion() {
        KDCCommandResult res = execCommand(new KDCCommand("IB"));
        return res.getResult();
    }
}
