package jp.co.telrinia.android.printer;

/**
 * プリンターがサポートするステータス電文の種別
 */
public enum PrinterProtocolType {

    /**
     * ステータス3
     */
    STATUS_3,

    /**
     * ステータス3（ラピン）
     */
    STATUS_3_LAPIN,

    /**
     * ステータス4
     */
    STATUS_4,

    /**
     * ステータス電文がサポートされていないプリンター向け接続モード
     */
    NONE
}
