/*
 * Supplies the fixed English message text for exceptions in the printer package, covering
 * connection state, host and port, Bluetooth setup, CRC on unframed commands and printer replies.
 * Each getter returns a constant string with no format placeholders, so it can be passed straight
 * to an exception constructor, and the class being package-private keeps it to this package.
 */
package jp.co.telrinia.android.printer;

/**
 * The messages of the exceptions that this package raises.
 */
class ExceptionMessages {

    /**
     * Private and empty so the class is never instantiated; every getter is static.
     */
    private ExceptionMessages() {
    }

    static String getConnectionNotOpenedString() {
        return "The connection to the printer is not opened.";
    }

    static String getConnectionAlreadyOpenedString() {
        return "The connection to the printer is already opened.";
    }

    static String getInvalidHostOrPortString() {
        return "The host name or port number is invalid.";
    }

    static String getBluetoothNotSupportedString() {
        return "Bluetooth is not supported on this device.";
    }

    static String getBluetoothNotEnabledString() {
        return "Bluetooth is not enabled.";
    }

    static String getInvalidBluetoothAddressString() {
        return "The Bluetooth address is invalid.";
    }

    static String getCrcCanNotAddString() {
        return "A CRC cannot be added to a command sent without a frame.";
    }

    static String getInvalidPrinterStatusString() {
        return "The printer status received is invalid.";
    }

    static String getPrinterReplyTimeoutString() {
        return "The printer did not reply in time.";
    }

    static String getPrinterErrorString() {
        return "The printer reported an error.";
    }
}
