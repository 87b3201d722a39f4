package jp.co.telrinia.android.printer;

import android.bluetooth.BluetoothDevice;

/**
 * Told by BluetoothFinder of each device found, of the end of discovery and of its cancellation.
 */
public interface OnDiscoverListener {
    void onDiscover(BluetoothDevice device);
    void onFinish();
    void onCancel();
}
