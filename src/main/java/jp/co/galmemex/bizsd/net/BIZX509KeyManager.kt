/*
 * Supplies a TLS client certificate and its private key from the Android key store, picking the
 * entry whose encoded certificate has a given SHA-256 digest. selectCertificate scans the key
 * entries and stores the match in selected. The key-manager callbacks then return that one alias,
 * chain and key, whatever alias they are asked about. Server-side callbacks are not supported.
 */
package jp.co.galmemex.bizsd.net

import java.io.IOException
import java.net.Socket
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate

import javax.net.ssl.X509ExtendedKeyManager

class BIZX509KeyManager : X509ExtendedKeyManager() {

    /**
     * The single current choice; null means no client certificate is offered.
     */
    private var selected: CertInfo? = null

    /**
     * Null when the AndroidKeyStore provider cannot be obtained; every selection then only clears
     * the choice.
     */
    private val keyStore: KeyStore? = try {
        KeyStore.getInstance("AndroidKeyStore")
    } catch (_: KeyStoreException) {
        null
    }

    /**
     * Returns true when a match was stored, or when the choice was cleared on request (null
     * digest) or for lack of a key store. Returns false, and also clears any earlier choice, when
     * nothing matched or loading threw.
     */
    fun selectCertificate(sha256Digest: ByteArray?): Boolean {
        val keyStore = this.keyStore ?: run {
            deselectCertificate()
            return true
        }
        if (sha256Digest == null) {
            deselectCertificate()
            return true
        }
        try {
            // Loading with a null parameter is needed before the entries can be listed.
            keyStore.load(null)
            for (each in keyStore.aliases()) {
                // Skips aliases that are not key entries
                if (keyStore.isKeyEntry(each).not()) {
                    continue
                }

                val cert = keyStore.getCertificate(each) ?: continue
                val x509 = cert as? X509Certificate ?: continue
                val certDigest = x509.encoded
                val digest = sha256Digest(certDigest)
                val chain = filterX509Certificate(keyStore.getCertificateChain(each))
                val key = keyStore.getKey(each, null) ?: continue
                val privKey = key as? PrivateKey ?: continue
                // The chain and key are fetched for every entry before comparing, so an entry
                // without a private key is skipped even when its digest matches.
                if (digest contentEquals sha256Digest) {
                    selectCertificate(x509, each, chain, privKey)
                    return true
                }
            }
        } catch (_: GeneralSecurityException) {
        } catch (_: IOException) {
        }

        deselectCertificate()
        return false
    }

    /**
     * Key types and issuers are ignored; the pre-selected alias is offered, or none.
     */
    override fun chooseClientAlias(keyType: Array<out String>, issuers: Array<out Principal>?, socket: Socket?): String? {
        return selected?.alias
    }

    override fun chooseServerAlias(keyType: String, issuers: Array<out Principal>, socket: Socket): String? {
        throw UnsupportedOperationException()
    }

    /**
     * The alias argument is not checked; the stored chain, or an empty array, is returned.
     */
    override fun getCertificateChain(alias: String): Array<out X509Certificate> {
        return selected?.certChain ?: emptyArray()
    }

    override fun getClientAliases(keyType: String, issuers: Array<out Principal>): Array<String> {
        throw UnsupportedOperationException()
    }

    override fun getPrivateKey(alias: String): PrivateKey? {
        return selected?.privateKey
    }

    override fun getServerAliases(keyType: String, issuers: Array<out Principal>): Array<String> {
        throw UnsupportedOperationException()
    }

    private fun selectCertificate(cert: X509Certificate, alias: String, chain: Array<X509Certificate>, key: PrivateKey) {
        selected = CertInfo(
            cert = cert,
            alias = alias,
            certChain = chain,
            privateKey = key
        )
    }

    private fun deselectCertificate() {
        selected = null
    }

    private class CertInfo(var cert: X509Certificate, var alias: String, var certChain: Array<X509Certificate>, var privateKey: PrivateKey?)

    companion object {

        /**
         * Drops entries that are not X.509 and keeps the order of the rest.
         */
        private fun filterX509Certificate(certArr: Array<Certificate>): Array<X509Certificate> {
            val result = mutableListOf<X509Certificate>()
            for (each in certArr) {
                val x509 = each as? X509Certificate ?: continue
                result.add(x509)
            }
            return result.toTypedArray()
        }

        /**
         * Yields an empty array instead of throwing when SHA-256 is unavailable.
         */
        private fun sha256Digest(data: ByteArray): ByteArray {
            return try {
                MessageDigest.getInstance("SHA-256").digest(data)
            } catch (_: NoSuchAlgorithmException) {
                ByteArray(0)
            }
        }
    }
}
