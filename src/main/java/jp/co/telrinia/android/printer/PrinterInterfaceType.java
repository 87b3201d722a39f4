package jp.co.telrinia.android.printer;

/**
 * The link a printer is reached over.
 */
public enum PrinterInterfaceType {

    BLUETOOTH,

    TCP_IP
}
