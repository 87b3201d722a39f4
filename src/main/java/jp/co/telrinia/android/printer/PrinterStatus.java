/*
 * Base for parsed printer status replies. A static factory picks the parser class for the protocol
 * and stores the reply body, which subclasses decode into the individual status fields. The
 * package-private static methods also supply the one-byte request payloads that Printer sends for
 * status and for cancel. The two derived checks combine the abstract accessors, so their results
 * depend on what each subclass returns.
 */
package jp.co.telrinia.android.printer;

/**
 * プリンター状態を取得するためのクラス抽象クラス
 */
public abstract class PrinterStatus {

    /**
     * プリンタ状態のバイト配列
     */
    private byte mRawData[];

    /**
     * プリンタ状態の取得
     */
    public byte[] getRawData() {
        // Returns the stored array itself, so changes made by the caller are visible in this
        // object.
        return this.mRawData;
    }

    /**
     * ステータス電文のステータスコードを取得します。
     *
     * @return ステータスコードを返します。ステータス電文をサポートしていないプリンターの場合は0を返します。
     */
    public abstract int getStatusCode();

    /**
     * プリンタが現在出力中のジョブIDを取得します。
     *
     * @return ジョブIDを返します。ステータス電文をサポートしていないプリンターの場合はnullを返します。
     */
    public abstract String getJobIdNumber();

    /**
     * プリンタが現在出力中のジョブに指定された名前を取得します。
     *
     * @return ジョブ名を返します。ステータス電文をサポートしていないプリンターの場合はnullを返します。
     */
    public abstract byte[] getJobName();

    /**
     * プリンタの現在出力中のジョブの残り数量を取得します。
     *
     * @return ジョブの残り数量を返します。ステータス電文をサポートしていないプリンターの場合は0を返します。
     */
    public abstract int getRemainingQuantity();

    /**
     * 休止状態か否かを取得します。
     *
     * @return 休止状態の場合はtrue、印刷中の場合はfalseを返します。ステータス電文をサポートしていないプリンターの場合はfalseを返します。
     */
    public abstract boolean getStopStatus();

    /**
     * プリンタがバッテリー内臓モデルに対する、電池状態を取得します。
     *
     * @return 電池状態を返します。ステータス電文をサポートしていないプリンターの場合はnullを返します。
     */
    public abstract PrinterBatteryStatusType getBatteryStatus();

    /**
     * プリンタの簡易ステータスを返します。
     *
     * @return プリンタの簡易ステータスを返します。ステータス電文をサポートしていないプリンターの場合はnullを返します。
     */
    public abstract PrinterOnlineStatusType getOnlineStatus();

    /**
     * プリンタの詳細ステータスを返します。
     *
     * @return プリンタの詳細ステータスを返します。ステータス電文をサポートしていないプリンターの場合はnullを返します。
     */
    public abstract PrinterDetailStatusType getDetailStatus();

    /**
     * プリンタのバッファステータスを返します。
     *
     * @return プリンタのバッファステータスを返します。ステータス電文をサポートしていないプリンターの場合はnullを返します。
     */
    public abstract PrinterBufferStatusType getBufferStatus();

    /**
     * プリンタのリボンステータスを返します。
     *
     * @return プリンタのリボンステータスを返します。ステータス電文をサポートしていないプリンターの場合はnullを返します。
     */
    public abstract PrinterRibbonStatusType getRibbonStatus();

    /**
     * プリンタの印刷要求が送信できる状態であるかを返します。
     *
     * @return プリンタの印刷要求送信可否を返します。true=送信可能、false=送信不可能
     */
    public boolean isSendable() {
        final PrinterOnlineStatusType onlineStatus = this.getOnlineStatus();
        final PrinterBufferStatusType bufferStatus = this.getBufferStatus();

        // Sendable requires a buffer status of exactly NORMAL and an online status other than
        // ERROR. A null online status counts as not ERROR, but a null buffer status makes the
        // result false.
        return (onlineStatus != PrinterOnlineStatusType.ERROR) && (bufferStatus == PrinterBufferStatusType.NORMAL);
    }

    /**
     * プリンタの詳細ステータスからエラーIDを判断して復旧不可能なエラーであるか返します。
     *
     * @return 復旧不可能なエラーの場合にtrue、その他の場合はfalseを返します。
     */
    public boolean isUnrecoverableError() {
        final PrinterOnlineStatusType onlineStatus = this.getOnlineStatus();
        final PrinterDetailStatusType detailStatus = this.getDetailStatus();

        // Any online status other than ERROR, null included, is reported as recoverable.
        if (onlineStatus != PrinterOnlineStatusType.ERROR) {
            return false;
        } else {
            // detailStatus must be non-null here, since switching on a null enum throws
            // NullPointerException.
            switch (detailStatus) {
                case ERROR_HEAD_OPEN:
                case ERROR_PAPER_END:
                case ERROR_RIBBON_END:
                case ERROR_MEDIA:
                case ERROR_SENSOR:
                case ERROR_COVER_OPEN:
                case ERROR_MEMORY_FULL:
                case ERROR_CUTTER_SENSOR:
                case ERROR_STACKER_REFINDER:
                case ERROR_IC_TAG:
                case ERROR_RFID_PROTECT:
                case ERROR_OTHER:
                case ERROR_HEAD_HEATING_PROTECTION:
                    // The listed detail errors count as recoverable; any other detail value under
                    // an ERROR online status makes the method return true.
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * プリンタ状態を要求するためのデータを返します。
     *
     * @param protocol プロトコルの種類
     * @return プリンタ状態の要求データ
     */
    static byte[] getStatusRequestData(final PrinterProtocolType protocol) {

        byte[] result = null;

        // Every protocol, including NONE through default, yields a new array holding the single
        // ENQ byte.
        switch (protocol) {

            case STATUS_3:
                result = new byte[] { Printer.ENQ };
                break;
            case STATUS_3_LAPIN:
                result = new byte[] { Printer.ENQ };
                break;
            case STATUS_4:
                result = new byte[] { Printer.ENQ };
                break;
            default:
                result = new byte[] { Printer.ENQ };
                break;
        }
        return result;
    }

    /**
     * プリンタの現在印刷処理をキャンセルするためのデータを返します。
     *
     * @param protocol プロトコルの種類
     * @return 印字キャンセルの要求データ
     */
    static byte[] getCancelRequestData(final PrinterProtocolType protocol) {

        byte[] result = null;

        // Every protocol, including NONE through default, yields a new array holding the single
        // CAN byte.
        switch (protocol) {

            case STATUS_3:
                result = new byte[] { Printer.CAN };
                break;
            case STATUS_3_LAPIN:
                result = new byte[] { Printer.CAN };
                break;
            case STATUS_4:
                result = new byte[] { Printer.CAN };
                break;
            default:
                result = new byte[] { Printer.CAN };
                break;
        }
        return result;
    }

    /**
     * プリンタステータスの種類に基づいて、ステータスクラスを作成します。
     *
     * @param data     ステータスデータ内容
     * @param protocol プロトコルの種類
     * @return プリンタステータス
     */
    static PrinterStatus createPrinterStatus(final byte[] data, final PrinterProtocolType protocol) throws IllegalArgumentException {
        PrinterStatus status = null;

        // NONE, or any other unlisted value, throws IllegalArgumentException, which
        // Printer.getStatus reports as IOException.
        switch (protocol) {
            case STATUS_3:
                status = new PrinterStatus3();
                break;
            case STATUS_3_LAPIN:
                status = new PrinterStatus3Lapin();
                break;
            case STATUS_4:
                status = new PrinterStatus4();
                break;
            default:
                throw new IllegalArgumentException();
        }

        // setRawData is declared to throw IllegalArgumentException, and any such exception
        // propagates to the caller unchanged.
        status.setRawData(data);

        return status;
    }

    /**
     * ステータスデータをセットします。
     *
     * @param data ステータスデータ
     */
    protected void setRawData(final byte[] data) throws IllegalArgumentException {
        // Stores the caller's array reference without copying it.
        this.mRawData = data;
    }
}
