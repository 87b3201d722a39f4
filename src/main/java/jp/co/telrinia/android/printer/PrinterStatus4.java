/*
 * Decodes a fixed 25-byte printer status reply: bytes 0–1 hold a two-character ASCII job ID, byte
 * 2 a one-byte status code, bytes 3–8 a six-digit ASCII count of unprinted copies, and bytes 9–24
 * a 16-byte job name. setRawData runs the field parsers on the candidate bytes and passes them to
 * the superclass only if none throws. Each public getter reparses the stored bytes from getRawData
 * with the matching protected parser and turns any IllegalArgumentException into a fixed default.
 * The six status views (online, detail, buffer, ribbon, battery, stop) are separate switch tables
 * over the same status code, and all six accept the same set of codes.
 */
package jp.co.telrinia.android.printer;

import java.io.UnsupportedEncodingException;

/**
 * プリンター状態クラス
 */
public class PrinterStatus4 extends PrinterStatus {
    
    /**
     * プリンター状態取得
     * @return プリンター状態 (オンライン状態)
     */
    @Override
    public PrinterOnlineStatusType getOnlineStatus() {
        // The stored bytes are parsed again on every call rather than cached; when they are null
        // or carry a status code outside the known set, the parser throws and control falls
        // through to the OFFLINE default below.
        try {
            return getOnlineStatus(getRawData());
        } catch (IllegalArgumentException e) {
            // 無効なデータの場合は既定値を返す
        }
        // This default means a caller cannot tell a real offline code (0x30–0x38) from unusable
        // data through this method alone.
        return PrinterOnlineStatusType.OFFLINE;
    }

    /**
     * プリンター状態取得
     * @return プリンター状態 (状態詳細)
     */
    @Override
    public PrinterDetailStatusType getDetailStatus() {
        try {
            return getDetailStatus(getRawData());
        } catch (IllegalArgumentException e) {
            // 無効なデータの場合は既定値を返す
        }
        // The detail view falls back to OFFLINE too, so it stays consistent with the online
        // default on bad data.
        return PrinterDetailStatusType.OFFLINE;
    }

    /**
     * プリンター状態取得
     * @return プリンター状態 (バッファ状態)
     */
    @Override
    public PrinterBufferStatusType getBufferStatus() {
        try {
            return getBufferStatus(getRawData());
        } catch (IllegalArgumentException e) {
            // 無効なデータの場合は既定値を返す
        }
        // NORMAL is both the fallback and the value the buffer table gives for most codes, so bad
        // data and a normal buffer look the same here.
        return PrinterBufferStatusType.NORMAL;
    }

    /**
     * プリンター状態取得
     * @return プリンター状態 (リボン状態)
     */
    @Override
    public PrinterRibbonStatusType getRibbonStatus() {
        try {
            return getRibbonStatus(getRawData());
        } catch (IllegalArgumentException e) {
            // 無効なデータの場合は既定値を返す
        }
        // As with the buffer, the ribbon fallback NORMAL is also the value most codes map to.
        return PrinterRibbonStatusType.NORMAL;
    }

    /**
     * プリンター状態取得
     * @return プリンター状態 (バッテリ状態)
     */
    @Override
    public PrinterBatteryStatusType getBatteryStatus() {
        try {
            return getBatteryStatus(getRawData());
        } catch (IllegalArgumentException e) {
            // 無効なデータの場合は既定値を返す
        }
        return PrinterBatteryStatusType.NORMAL;
    }

    /**
     * プリンター状態取得
     * @return プリンター状態 (プリンター停止状態)
     */
    @Override
    public boolean getStopStatus() {
        try {
            return getStopStatus(getRawData());
        } catch (IllegalArgumentException e) {
            // 無効なデータの場合は既定値を返す
        }
        // false is both the fallback and the answer for all but five codes (0x34, 0x45, 0x4B,
        // 0x51, 0x57).
        return false;
    }

    /**
     * プリンター状態取得
     * @return プリンター状態 (印刷ジョブ現在ID)
     */
    @Override
    public String getJobIdNumber() {
        try {
            return getJobIdNumber(getRawData());
        } catch (IllegalArgumentException e) {
            // 無効なデータの場合は既定値を返す
        }
        // A successful read always yields exactly two characters, because US-ASCII decodes one
        // character per byte, so an empty string marks unusable data.
        return "";
    }
    
    /**
     * プリンター状態取得
     * @return プリンター状態 (ステータスコード)
     */
    @Override
    public int getStatusCode() {
        try {
            // This path only checks that byte 2 exists; it does not check the code against the
            // status tables.
            return getStatusCode(getRawData());
        } catch (IllegalArgumentException e) {
            // 無効なデータの場合は既定値を返す
        }
        // 0 is outside every status table, all of which begin at 0x21.
        return 0;
    }
    
    /**
     * プリンター状態取得
     * @return プリンター状態 (未印刷枚数)
     */
    @Override
    public int getRemainingQuantity() {
        try {
            return getRemainingQuantity(getRawData());
        } catch (IllegalArgumentException e) {
            // 無効なデータの場合は既定値を返す
        }
        // The failure value 0 coincides with a valid count of zero, as "000000" also parses to 0.
        return 0;
    }
    
    /**
     * プリンター状態取得
     * @return プリンター状態 (印刷中ジョブ名)
     */
    @Override
    public byte[] getJobName() {
        try {
            return getJobName(getRawData());
        } catch (IllegalArgumentException e) {
            // 無効なデータの場合は既定値を返す
        }
        // A fresh empty array on failure; a successful read always returns 16 bytes.
        return new byte[0];
    }

    /**
     * 生データ設定
     * @param rawData 生データ
     * @exception IllegalArgumentException 無効なデータの場合
     */
    @Override
    protected void setRawData(byte[] rawData) throws IllegalArgumentException {
        // 生データの確認
        if (rawData == null) {
            // Rejected before the length check so that reading rawData.length cannot throw
            // NullPointerException.
            throw new IllegalArgumentException();
        }
        // Exactly 25 bytes: 2 (job ID) + 1 (status code) + 6 (quantity) + 16 (job name); the
        // individual parsers only check minimum lengths, so this is the check that refuses longer
        // replies.
        if (rawData.length != 25) {
            throw new IllegalArgumentException();
        }
        // 詳細データの確認
        getOnlineStatus(rawData);
        // These calls, together with the one just above, run only for their exceptions: their
        // results are discarded, and the first IllegalArgumentException leaves setRawData before
        // super.setRawData is reached. getStatusCode runs inside each table parser, and the stop
        // table accepts exactly the codes the online table accepts.
        getDetailStatus(rawData);
        getBufferStatus(rawData);
        getRibbonStatus(rawData);
        getBatteryStatus(rawData);
        getJobIdNumber(rawData);
        getRemainingQuantity(rawData);
        getJobName(rawData);
        // データ設定
        super.setRawData(rawData);
    }
    
    //---------------------------------------------------------------------

    /**
     * オンライン状態取得
     * @param rawData 生データ
     * @return オンライン状態
     * @exception IllegalArgumentException 無効なデータの場合
     */
    protected PrinterOnlineStatusType getOnlineStatus(byte[] rawData) throws IllegalArgumentException {
        // getStatusCode widens the signed byte at index 2, so a byte of 0x80 or above arrives as a
        // negative int and, like any unlisted value, reaches the exception below; for example 0x23
        // lands in the online group.
        switch (getStatusCode(rawData)) {
        // オンライン
        case 0x21:
        case 0x22:
        case 0x23:
        case 0x24:
        case 0x25:
        case 0x26:
        case 0x27:
        case 0x28:
        case 0x29:
        case 0x2A:
        case 0x2B:
        case 0x2C:
        case 0x2D:
        case 0x2E:
        case 0x2F:
        // 0x40 counts as online even though it sits apart from 0x21–0x2F; the online set is
        // 0x21–0x2F plus 0x40–0x57 except 0x46, 0x4C and 0x52.
        case 0x40:
        case 0x41:
        case 0x42:
        case 0x43:
        case 0x44:
        case 0x45:
        case 0x47:
        case 0x48:
        case 0x49:
        case 0x4A:
        case 0x4B:
        case 0x4D:
        case 0x4E:
        case 0x4F:
        case 0x50:
        case 0x51:
        case 0x53:
        case 0x54:
        case 0x55:
        case 0x56:
        case 0x57:
            return PrinterOnlineStatusType.ONLINE;
        // オフライン
        case 0x30:
        // The offline set is the contiguous run 0x30–0x38.
        case 0x31:
        case 0x32:
        case 0x33:
        case 0x34:
        case 0x35:
        case 0x36:
        case 0x37:
        case 0x38:
            return PrinterOnlineStatusType.OFFLINE;
        // エラー状態
        case 0x61:
        // Error codes run 0x61–0x71 without 0x6E; no table lists 0x6E, so it is rejected as an
        // undefined code.
        case 0x62:
        case 0x63:
        case 0x64:
        case 0x65:
        case 0x66:
        case 0x67:
        case 0x68:
        case 0x69:
        case 0x6A:
        case 0x6B:
        case 0x6C:
        case 0x6D:
        case 0x6F:
        case 0x70:
        case 0x71:
            return PrinterOnlineStatusType.ERROR;
        // Unlisted codes such as 0x39–0x3F, 0x46, 0x4C, 0x52, 0x58–0x60, 0x6E, or anything below
        // 0x21 or above 0x71 leave the switch and throw.
        default:      
            break;
        }
        // 未定義のステータスコード
        throw new IllegalArgumentException();
    }

    /**
     * 詳細状態取得
     * @param rawData 生データ
     * @return 詳細状態
     * @exception IllegalArgumentException 無効なデータの場合
     */
    protected PrinterDetailStatusType getDetailStatus(byte[] rawData) throws IllegalArgumentException {
        // The online codes split into four groups of nine with the same layout: four codes from
        // 0x21–0x2F (0x40 takes the fourth place in the last group) and five from 0x41–0x57; for
        // example 0x27 and 0x49 both give ONLINE_PRINTING.
        switch (getStatusCode(rawData)) {
        case 0x21:
        case 0x22:
        case 0x23:
        case 0x24:
        case 0x41:
        case 0x42:
        case 0x43:
        case 0x44:
        case 0x45:
            return PrinterDetailStatusType.ONLINE_IDLE;
        case 0x25:
        case 0x26:
        case 0x27:
        case 0x28:
        case 0x47:
        case 0x48:
        case 0x49:
        case 0x4A:
        case 0x4B:
            return PrinterDetailStatusType.ONLINE_PRINTING;
        case 0x29:
        case 0x2A:
        case 0x2B:
        case 0x2C:
        case 0x4D:
        case 0x4E:
        case 0x4F:
        case 0x50:
        case 0x51:
            return PrinterDetailStatusType.ONLINE_WAITING;
        case 0x2D:
        case 0x2E:
        case 0x2F:
        case 0x40:
        case 0x53:
        case 0x54:
        case 0x55:
        case 0x56:
        case 0x57:
                return PrinterDetailStatusType.ONLINE_EDITING;
        case 0x30:
        case 0x31:
        case 0x32:
        case 0x33:
        case 0x34:
        case 0x35:
        case 0x36:
        case 0x37:
        case 0x38:
            // All nine offline codes give one detail value; they differ only in the buffer,
            // ribbon, battery and stop tables.
            return PrinterDetailStatusType.OFFLINE;
        case 0x61:
            // From here each error code has its own detail value, so this is the table that tells
            // 0x62–0x70 apart; the buffer, ribbon and battery tables single out only 0x61, 0x64
            // and 0x71.
            return PrinterDetailStatusType.ERROR_BUFFER_FULL;
        case 0x62:
            return PrinterDetailStatusType.ERROR_HEAD_OPEN;
        case 0x63:
            return PrinterDetailStatusType.ERROR_PAPER_END;
        case 0x64:
            return PrinterDetailStatusType.ERROR_RIBBON_END;
        case 0x65:
            return PrinterDetailStatusType.ERROR_MEDIA;
        case 0x66:
            return PrinterDetailStatusType.ERROR_SENSOR;
        case 0x67:
            return PrinterDetailStatusType.ERROR_HEAD;
        case 0x68:
            return PrinterDetailStatusType.ERROR_COVER_OPEN;
        case 0x69:
            return PrinterDetailStatusType.ERROR_CARD;
        case 0x6A:
            return PrinterDetailStatusType.ERROR_CUTTER;
        case 0x6B:
            return PrinterDetailStatusType.ERROR_OTHER;
        case 0x6C:
            return PrinterDetailStatusType.ERROR_CUTTER_SENSOR;
        case 0x6D:
            return PrinterDetailStatusType.ERROR_STACKER_REFINDER;
        case 0x6F:
            return PrinterDetailStatusType.ERROR_IC_TAG;
        case 0x70:
            return PrinterDetailStatusType.ERROR_RFID_PROTECT;
        case 0x71:
            return PrinterDetailStatusType.ERROR_BATTERY;
        default:      
            break;
        }
        // 未定義のステータスコード
        throw new IllegalArgumentException();
    }

    /**
     * バッファ状態取得
     * @param rawData 生データ
     * @return バッファ状態
     * @exception IllegalArgumentException 無効なデータの場合
     */
    protected PrinterBufferStatusType getBufferStatus(byte[] rawData) throws IllegalArgumentException {
        // Within each run of four codes the first two give NORMAL and the last two NEAR_FULL
        // (0x21–0x22 against 0x23–0x24, 0x41–0x42 against 0x43–0x44, 0x30–0x31 against 0x32–0x33,
        // and so on); the fifth code of each 0x4x/0x5x group (0x45, 0x4B, 0x51, 0x57) and the
        // offline code 0x34 give NORMAL.
        switch (getStatusCode(rawData)) {
        case 0x21:
        case 0x22:
        case 0x45:
            return PrinterBufferStatusType.NORMAL;
        case 0x23:
        case 0x24:
            return PrinterBufferStatusType.NEAR_FULL;
        case 0x25:
        case 0x26:
        case 0x4B:
            return PrinterBufferStatusType.NORMAL;
        case 0x27:
        case 0x28:
            return PrinterBufferStatusType.NEAR_FULL;
        case 0x29:
        case 0x2A:
        case 0x51:
            return PrinterBufferStatusType.NORMAL;
        case 0x2B:
        case 0x2C:
            return PrinterBufferStatusType.NEAR_FULL;
        case 0x2D:
        case 0x2E:
        case 0x57:
            return PrinterBufferStatusType.NORMAL;
        case 0x2F:
        case 0x40:
            return PrinterBufferStatusType.NEAR_FULL;
        case 0x30:
        case 0x31:
            return PrinterBufferStatusType.NORMAL;
        case 0x32:
        case 0x33:
            return PrinterBufferStatusType.NEAR_FULL;
        case 0x34:
        case 0x35:
        case 0x36:
            return PrinterBufferStatusType.NORMAL;
        case 0x37:
        case 0x38:
            return PrinterBufferStatusType.NEAR_FULL;
        case 0x41:
        case 0x42:
            return PrinterBufferStatusType.NORMAL;
        case 0x43:
        case 0x44:
            return PrinterBufferStatusType.NEAR_FULL;
        case 0x47:
        case 0x48:
            return PrinterBufferStatusType.NORMAL;
        case 0x49:
        case 0x4A:
            return PrinterBufferStatusType.NEAR_FULL;
        case 0x4D:
        case 0x4E:
            return PrinterBufferStatusType.NORMAL;
        case 0x4F:
        case 0x50:
            return PrinterBufferStatusType.NEAR_FULL;
        case 0x53:
        case 0x54:
            return PrinterBufferStatusType.NORMAL;
        case 0x55:
        case 0x56:
            return PrinterBufferStatusType.NEAR_FULL;
        case 0x61:
            // 0x61 is the only code that reports a full buffer; every other error code reports
            // NORMAL here.
            return PrinterBufferStatusType.FULL;
        case 0x62:
        case 0x63:
        case 0x64:
        case 0x65:
        case 0x66:
        case 0x67:
        case 0x68:
        case 0x69:
        case 0x6A:
        case 0x6B:
        case 0x6C:
        case 0x6D:
        case 0x6F:
        case 0x70:
        case 0x71:
            return PrinterBufferStatusType.NORMAL;
        default:      
            break;
        }
        // 未定義のステータスコード
        throw new IllegalArgumentException();
    }

    /**
     * リボン状態取得
     * @param rawData 生データ
     * @return リボン状態
     * @exception IllegalArgumentException 無効なデータの場合
     */
    protected PrinterRibbonStatusType getRibbonStatus(byte[] rawData) throws IllegalArgumentException {
        // Within each run of four codes the first and third give NORMAL and the second and fourth
        // NEAR_END, e.g. 0x21 NORMAL, 0x22 NEAR_END, 0x23 NORMAL, 0x24 NEAR_END; together with the
        // buffer table the four codes cover every pairing of buffer and ribbon state. 0x34, 0x45,
        // 0x4B, 0x51 and 0x57 give NORMAL.
        switch (getStatusCode(rawData)) {
        case 0x21:
        case 0x45:
            return PrinterRibbonStatusType.NORMAL;
        case 0x22:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x23:
            return PrinterRibbonStatusType.NORMAL;
        case 0x24:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x25:
        case 0x4B:
            return PrinterRibbonStatusType.NORMAL;
        case 0x26:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x27:
            return PrinterRibbonStatusType.NORMAL;
        case 0x28:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x29:
        case 0x51:
            return PrinterRibbonStatusType.NORMAL;
        case 0x2A:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x2B:
            return PrinterRibbonStatusType.NORMAL;
        case 0x2C:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x2D:
        case 0x57:
            return PrinterRibbonStatusType.NORMAL;
        case 0x2E:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x2F:
            return PrinterRibbonStatusType.NORMAL;
        case 0x30:
            return PrinterRibbonStatusType.NORMAL;
        case 0x31:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x32:
            return PrinterRibbonStatusType.NORMAL;
        case 0x33:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x34:
        case 0x35:
            return PrinterRibbonStatusType.NORMAL;
        case 0x36:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x37:
            return PrinterRibbonStatusType.NORMAL;
        case 0x38:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x40:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x41:
            return PrinterRibbonStatusType.NORMAL;
        case 0x42:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x43:
            return PrinterRibbonStatusType.NORMAL;
        case 0x44:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x47:
            return PrinterRibbonStatusType.NORMAL;
        case 0x48:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x49:
            return PrinterRibbonStatusType.NORMAL;
        case 0x4A:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x4D:
            return PrinterRibbonStatusType.NORMAL;
        case 0x4E:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x4F:
            return PrinterRibbonStatusType.NORMAL;
        case 0x50:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x53:
            return PrinterRibbonStatusType.NORMAL;
        case 0x54:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x55:
            return PrinterRibbonStatusType.NORMAL;
        case 0x56:
            return PrinterRibbonStatusType.NEAR_END;
        case 0x61:
        case 0x62:
        case 0x63:
            return PrinterRibbonStatusType.NORMAL;
        case 0x64:
            // 0x64 is the only code that reports the ribbon as ended.
            return PrinterRibbonStatusType.END;
        case 0x65:
        case 0x66:
        case 0x67:
        case 0x68:
        case 0x69:
        case 0x6A:
        case 0x6B:
        case 0x6C:
        case 0x6D:
        case 0x6F:
        case 0x70:
        case 0x71:
            return PrinterRibbonStatusType.NORMAL;
        default:      
            break;
        }
        // 未定義のステータスコード
        throw new IllegalArgumentException();
    }

    /**
     * バッテリ状態取得
     * @param rawData 生データ
     * @return バッテリ状態
     * @exception IllegalArgumentException 無効なデータの場合
     */
    protected PrinterBatteryStatusType getBatteryStatus(byte[] rawData) throws IllegalArgumentException {
        // NEAR_END covers the online codes 0x21–0x2F and 0x40 and the offline codes 0x35–0x38; the
        // online codes 0x41–0x57, the offline codes 0x30–0x34 and every error code but 0x71 give
        // NORMAL. Example: 0x23 gives NEAR_END, while 0x43 gives NORMAL.
        switch (getStatusCode(rawData)) {
        case 0x21:
        case 0x22:
        case 0x23:
        case 0x24:
            return PrinterBatteryStatusType.NEAR_END;
        case 0x25:
        case 0x26:
        case 0x27:
        case 0x28:
            return PrinterBatteryStatusType.NEAR_END;
        case 0x29:
        case 0x2A:
        case 0x2B:
        case 0x2C:
            return PrinterBatteryStatusType.NEAR_END;
        case 0x2D:
        case 0x2E:
        case 0x2F:
        case 0x40:
            return PrinterBatteryStatusType.NEAR_END;
        case 0x30:
        case 0x31:
        case 0x32:
        case 0x33:
        case 0x34:
            return PrinterBatteryStatusType.NORMAL;
        case 0x35:
        case 0x36:
        case 0x37:
        case 0x38:
            return PrinterBatteryStatusType.NEAR_END;
        case 0x41:
        case 0x42:
        case 0x43:
        case 0x44:
        case 0x45:
            return PrinterBatteryStatusType.NORMAL;
        case 0x47:
        case 0x48:
        case 0x49:
        case 0x4A:
        case 0x4B:
            return PrinterBatteryStatusType.NORMAL;
        case 0x4D:
        case 0x4E:
        case 0x4F:
        case 0x50:
        case 0x51:
            return PrinterBatteryStatusType.NORMAL;
        case 0x53:
        case 0x54:
        case 0x55:
        case 0x56:
        case 0x57:
            return PrinterBatteryStatusType.NORMAL;
        case 0x61:
        case 0x62:
        case 0x63:
        case 0x64:
        case 0x65:
        case 0x66:
        case 0x67:
        case 0x68:
        case 0x69:
        case 0x6A:
        case 0x6B:
        case 0x6C:
        case 0x6D:
        case 0x6F:
        case 0x70:
            return PrinterBatteryStatusType.NORMAL;
        case 0x71:
            // 0x71 is the only code that reports a battery error.
            return PrinterBatteryStatusType.ERROR;
        default:      
            break;
        }
        // 未定義のステータスコード
        throw new IllegalArgumentException();
    }

    /**
     * プリンター停止状態取得
     * @param rawData 生データ
     * @return プリンター停止状態
     * @exception IllegalArgumentException 無効なデータの場合
     */
    protected boolean getStopStatus(byte[] rawData) throws IllegalArgumentException {
        // Only five codes report a stop: 0x34, 0x45, 0x4B, 0x51 and 0x57, each of which the buffer
        // and ribbon tables map to NORMAL.
        switch (getStatusCode(rawData)) {
        case 0x21:
        case 0x22:
        case 0x23:
        case 0x24:
        case 0x25:
        case 0x26:
        case 0x27:
        case 0x28:
        case 0x29:
        case 0x2A:
        case 0x2B:
        case 0x2C:
        case 0x2D:
        case 0x2E:
        case 0x2F:
        case 0x30:
        case 0x31:
        case 0x32:
        case 0x33:
        case 0x40:
            return false;
        case 0x34:
            return true;
        case 0x35:
        case 0x36:
        case 0x37:
        case 0x38:
        case 0x41:
        case 0x42:
        case 0x43:
        case 0x44:
            return false;
        case 0x45:
            return true;
        case 0x47:
        case 0x48:
        case 0x49:
        case 0x4A:
            return false;
        case 0x4B:
            return true;
        case 0x4D:
        case 0x4E:
        case 0x4F:
        case 0x50:
            return false;
        case 0x51:
            return true;
        case 0x53:
        case 0x54:
        case 0x55:
        case 0x56:
            return false;
        case 0x57:
            return true;
        case 0x61:
        case 0x62:
        case 0x63:
        case 0x64:
        case 0x65:
        case 0x66:
        case 0x67:
        case 0x68:
        case 0x69:
        case 0x6A:
        case 0x6B:
        case 0x6C:
        case 0x6D:
        case 0x6F:
        case 0x70:
        case 0x71:
            return false;
        default:      
            break;
        }
        // 未定義のステータスコード
        throw new IllegalArgumentException();
    }

    /**
     * 印刷中ジョブID取得
     * @param rawData 生データ
     * @return 印刷中ジョブID (1バイト文字2桁)
     * @exception IllegalArgumentException 無効なデータの場合
     */
    protected String getJobIdNumber(byte[] rawData) throws IllegalArgumentException {
        // 生データの確認
        if (rawData == null) {
            throw new IllegalArgumentException();
        }
        // Only the first two bytes are needed, so this parser on its own accepts arrays shorter
        // than 25; setRawData is what enforces the full length.
        if (rawData.length < 2) {
            throw new IllegalArgumentException();
        }
        // 印刷中ジョブID取得
        try {
            // Decodes bytes 0 and 1 one character per byte, e.g. {0x30, 0x37} gives "07"; US-ASCII
            // is a charset every Java platform must support, so the catch below is not expected to
            // run.
            return new String(rawData, 0, 2, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * ステータスコード取得
     * @param rawData 生データ
     * @return ステータスコード
     * @exception IllegalArgumentException 無効なデータの場合
     */
    protected int getStatusCode(byte[] rawData) {
        // 生データの確認
        if (rawData == null) {
            throw new IllegalArgumentException();
        }
        // Index 2 must exist, so at least three bytes are needed; the raw signed byte is returned,
        // e.g. byte 0x23 returns 35.
        if (rawData.length <= 2) {
            throw new IllegalArgumentException();
        }
        // ステータスコード取得
        return rawData[2];
    }
    
    /**
     * 未印刷枚数取得
     * @param rawData 生データ
     * @return 未印刷枚数
     * @exception IllegalArgumentException 無効なデータの場合
     */
    protected int getRemainingQuantity(byte[] rawData) throws IllegalArgumentException {
        // 生データの確認
        if (rawData == null) {
            throw new IllegalArgumentException();
        }
        // Nine bytes reach the end of the quantity field, which starts at offset 3 and is 6 bytes
        // long.
        if (rawData.length < 9) {
            throw new IllegalArgumentException();
        }
        // 未印刷枚数取得
        try {
            // Bytes 3–8 as six ASCII characters, e.g. "000125".
            String string = new String(rawData, 3, 6, "US-ASCII");
            // parseInt accepts leading zeros and an optional sign, so "000125" gives 125 and
            // "-00001" gives -1; spaces or other non-digits throw NumberFormatException. Six
            // digits cap the value at 999999, well inside int range.
            int quantity = Integer.parseInt(string);
            if (quantity < 0) {
                // This IllegalArgumentException is not matched by either catch clause below, so it
                // leaves the method unchanged.
                throw new IllegalArgumentException();
            }
            return quantity;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        } catch (NumberFormatException e) {
            // Non-numeric text is rewrapped so that callers and setRawData only have to handle
            // IllegalArgumentException.
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 印刷中ジョブ名取得
     * @param rawData 生データ
     * @return 印刷中ジョブ名 (16バイト)
     * @exception IllegalArgumentException 無効なデータの場合
     */
    protected byte[] getJobName(byte[] rawData) throws IllegalArgumentException {
        // 生データの確認
        if (rawData == null) {
            throw new IllegalArgumentException();
        }
        // The name field ends at the last byte, so the full 25-byte length is required here.
        if (rawData.length < 25) {
            throw new IllegalArgumentException();
        }
        // 印刷中ジョブ名取得
        byte[] jobName = new byte[16];
        // Copies bytes 9–24 into a new array, so changing the result does not touch rawData; the
        // bytes are returned undecoded.
        System.arraycopy(rawData, 9, jobName, 0, jobName.length);
        return jobName;
    }
}
