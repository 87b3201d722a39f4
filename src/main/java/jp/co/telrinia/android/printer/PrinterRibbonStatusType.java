package jp.co.telrinia.android.printer;

/**
 * The state of the printer's ribbon.
 */
public enum PrinterRibbonStatusType {

    NORMAL,

    NEAR_END,

    END
}
