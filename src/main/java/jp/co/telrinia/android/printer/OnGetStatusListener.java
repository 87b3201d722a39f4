package jp.co.telrinia.android.printer;

/**
 * Told on the caller's Looper thread with the status that Printer.getStatus(OnGetStatusListener) read, or its failure.
 */
public interface OnGetStatusListener {
    void onGetStatus(PrinterStatus status);
    void onException(Exception exception);
}
