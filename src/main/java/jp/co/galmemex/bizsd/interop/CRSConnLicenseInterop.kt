/*
 * Immutable license record, the element type CRSLicenseManagerInterop.getLicenseList returns;
 * dates and expiries are plain strings.
 */
package jp.co.galmemex.bizsd.interop

data class CRSConnLicenseInterop(
    val serialNo: String,
    val company: String,
    val person: String,
    val date: String,
    val expire: String,
    val securityLevel: Int,
    val url: List<String>,
    val usesAtami: Boolean,
    val atamiExpire: String
) {
}
