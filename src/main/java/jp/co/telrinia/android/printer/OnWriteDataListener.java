package jp.co.telrinia.android.printer;

/**
 * Told on the caller's Looper thread with the reply that Printer.writeData(..., OnWriteDataListener) received, or its failure.
 */
public interface OnWriteDataListener {
    void onWriteData(byte[] data);
    void onException(Exception exception);
}
