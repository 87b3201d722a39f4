// Stand-in for com.felhr.usbserial.UsbSerialInterface of the UsbSerial library (not served by the
// registry here): only the read callback that the engine's bridge implements.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
