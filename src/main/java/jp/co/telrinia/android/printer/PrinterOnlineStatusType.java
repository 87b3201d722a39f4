package jp.co.telrinia.android.printer;

/**
 * Whether the printer is online, offline or in error, as decoded from its status code.
 */
public enum PrinterOnlineStatusType {

    ONLINE,

    OFFLINE,

    ERROR
}
