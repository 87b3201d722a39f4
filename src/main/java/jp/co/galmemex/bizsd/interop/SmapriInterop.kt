/*
 * Native-backed Smapri printer control, held by BIZExecuteEngineContainerInterop as smapri.
 * Bluetooth calls cover scanning, cancelling a scan, bonding by device ID and PIN, and listing
 * bonded devices. Printer calls cover connecting, disconnecting, connection and printing status,
 * loading and test printing.
 */
package jp.co.galmemex.bizsd.interop

import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriBluetoothScanInterface
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriConnectPrinterInterface
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriDevice

class SmapriInterop(val execContainer: BIZExecuteEngineContainerInterop) {
    external fun scanBluetoothDevice(itf: SmapriBluetoothScanInterface): Boolean
    external fun bondBluetoothDevice(itf: SmapriBluetoothScanInterface, deviceId: String, pin: String ): Boolean
    /**
     * Unlike the other calls, this one can return null instead of an array, so callers must handle
     * both.
     */
    external fun getBondedBluetoothDevices(): Array<SmapriDevice>?
    external fun cancelScanBluetoothDevice()
    external fun connectPrinter( itf: SmapriConnectPrinterInterface ): Boolean
    external fun disconnectPrinter() : Boolean
    external fun isConnected() : Boolean
    external fun isConnecting() : Boolean
    external fun loadPrinter() : Boolean
    external fun isPrinting() : Boolean
    external fun testPrint() : Boolean
}
