package jp.co.telrinia.android.printer;

/**
 * The printer's detailed state: the online sub-state, offline, or the error that stopped it.
 */
public enum PrinterDetailStatusType {

    ONLINE_IDLE,

    ONLINE_PRINTING,

    ONLINE_WAITING,

    ONLINE_EDITING,

    OFFLINE,

    ERROR_BUFFER_FULL,

    ERROR_HEAD_OPEN,

    ERROR_PAPER_END,

    ERROR_RIBBON_END,

    ERROR_MEDIA,

    ERROR_SENSOR,

    ERROR_HEAD,

    ERROR_COVER_OPEN,

    ERROR_CARD,

    ERROR_CUTTER,

    ERROR_OTHER,

    ERROR_CUTTER_SENSOR,

    ERROR_STACKER_REFINDER,

    ERROR_IC_TAG,

    ERROR_RFID_PROTECT,

    ERROR_BATTERY,

    ERROR_MEMORY_FULL,

    ERROR_HEAD_HEATING_PROTECTION
}
