// Stand-in for Android's "AndroidKeyStore" (the device's key store, absent on the JVM): a security
// provider whose key store keeps its store in memory, in the order they were set; a test fills it.
package keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.Provider
import java.security.Security
import java.security.KeyStoreSpi
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

object AndroidKeyStoreStandIn : Provider("AndroidKeyStoreStandIn", "1.0", "in-memory AndroidKeyStore") {
    private class Entry(val key: Key?, val chain: Array<Certificate>)

    private val store = Collections.synchronizedMap(LinkedHashMap<String, Entry>())

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Spi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Spi()
        })
    }

    /** Registers the provider with an empty store. */
    fun install() {
        store.clear()
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    fun uninstall() {
        Security.removeProvider(name)
        store.clear()
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = store[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = store[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? = store[alias]?.chain?.firstOrNull()
        /**
         * Gives the time of the call rather than a date kept with the entry, as Android's key
         * store does, so two calls for one alias differ.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in store) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>) {
            store[alias] = Entry(key, chain)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            store[alias] = Entry(null, arrayOf(cert))
        }
        override fun engineDeleteEntry(alias: String) { store.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(store.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in store
        override fun engineSize(): Int = store.size
        override fun engineIsKeyEntry(alias: String): Boolean = store[alias]?.key != null
        override fun engineIsCertificateEntry(alias: String): Boolean = store[alias]?.let { it.key == null } ?: false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            store.entries.firstOrNull { it.value.chain.firstOrNull() == cert }?.key
        /**
         * Does nothing in this stub, whereas Android's key store throws
         * UnsupportedOperationException because it cannot be written to a stream.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
