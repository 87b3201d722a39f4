package jp.co.galmemex.bizsd.devices.sato.smapri;

import androidx.annotation.Keep;

/**
 * Called back by SmapriInterop.scanBluetoothDevice and bondBluetoothDevice.
 */
@Keep
public interface SmapriBluetoothScanInterface {
    /** All devices found so far in this scan. */
    void scannedDevice(SmapriDevice[] devices);

    void finishScanning();

    void succeededRequestBonding();

    void failedRequestBonding();
}
