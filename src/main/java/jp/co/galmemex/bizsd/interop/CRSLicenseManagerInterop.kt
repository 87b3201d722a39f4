/*
 * Native-backed license store: lists licenses, imports one from raw bytes, removes by serial
 * number.
 */
package jp.co.galmemex.bizsd.interop

class CRSLicenseManagerInterop(val execContainer: BIZExecuteEngineContainerInterop) {
    external fun getLicenseList(): List<CRSConnLicenseInterop>
    external fun importLicense(data: ByteArray): Boolean
    external fun removeLicense(serialNo: String): Boolean
}
