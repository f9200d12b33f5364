// Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric 4.18.1 lacks: a KeyStore and an AES
// KeyGenerator taking a KeyGenParameterSpec, keys kept in memory (not persisted, not enforced by purpose).
// The tests and the start install it; the app's ProfileVault / DeviceCredentialStore use it unchanged.
package com.bribetec.kiosk.stubs

import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in") {
    init { put("KeyStore.AndroidKeyStore", Store::class.java.name); put("KeyGenerator.AES", Gen::class.java.name) }

    companion object {
        val keys = HashMap<String, Key>()
        fun install() { uninstall(); Security.addProvider(AndroidKeyStoreStandIn()) }
        fun uninstall() { Security.removeProvider("AndroidKeyStore"); keys.clear() }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?) = keys[alias]?.let { KeyStore.SecretKeyEntry(it as SecretKey) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases() = java.util.Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * This stub gives null as the creation date, whereas AndroidKeyStore gives the date the
         * entry was made.
         */
        override fun engineGetCreationDate(alias: String): java.util.Date? = null
    }

    class Gen : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        /**
         * The key is a plain SecretKeySpec, so getEncoded returns its bytes. AndroidKeyStore keys
         * never expose their material; their getEncoded gives null.
         */
        override fun engineGenerateKey() = SecretKeySpec(ByteArray((if (spec.keySize > 0) spec.keySize else 128) / 8)
            .also { SecureRandom().nextBytes(it) }, "AES").also { keys[spec.keystoreAlias] = it }
    }
}
