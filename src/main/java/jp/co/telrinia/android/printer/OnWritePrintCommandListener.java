package jp.co.telrinia.android.printer;

/**
 * Told on the caller's Looper thread when Printer.writePrintCommand(..., OnWritePrintCommandListener) was accepted or failed.
 */
public interface OnWritePrintCommandListener {
    void onWritePrintCommand();
    void onException(Exception exception);
}
