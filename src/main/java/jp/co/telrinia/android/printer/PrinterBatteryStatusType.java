package jp.co.telrinia.android.printer;

/**
 * The state of the printer's battery.
 */
public enum PrinterBatteryStatusType {

    NORMAL,

    NEAR_END,

    ERROR
}
