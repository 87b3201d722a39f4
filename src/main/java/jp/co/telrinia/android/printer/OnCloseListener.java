package jp.co.telrinia.android.printer;

/**
 * Told on the caller's Looper thread when Printer.close(OnCloseListener) has closed the connection.
 */
public interface OnCloseListener {
    void onClose();
}
