package jp.co.telrinia.android.printer;

/**
 * Told on the caller's Looper thread when Printer.cancelPrint(OnCancelPrintListener) was accepted or failed.
 */
public interface OnCancelPrintListener {
    void onCancelPrint();
    void onException(Exception exception);
}
