package jp.co.telrinia.android.printer;

/**
 * The state of the printer's receive buffer.
 */
public enum PrinterBufferStatusType {

    NORMAL,

    NEAR_FULL,

    FULL
}
