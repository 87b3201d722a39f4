package jp.co.telrinia.android.printer;

/**
 * Told on the caller's Looper thread when Printer.connect(OnConnectListener) has connected or failed.
 */
public interface OnConnectListener {
    void onConnect();
    void onException(Exception exception);
}
