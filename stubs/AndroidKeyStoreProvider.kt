/*
 * Stands in for the device's Android keystore (the "AndroidKeyStore" JCA provider). It offers the
 * KeyStore and the AES / HmacSHA256 KeyGenerators that AndroidSecretCodec asks for: keys are made
 * from SecureRandom with the size and alias of the KeyGenParameterSpec and kept for the process in
 * one map by alias. The app's own ciphers and MACs still come from the JDK.
 */
package com.fenbenix.mediaplayer.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Host stand-in for the Android keystore") {
    init {
        putService(Made(this, "KeyStore", "AndroidKeyStore") { Store() })
        putService(Made(this, "KeyGenerator", "AES") { Generator("AES") })
        putService(Made(this, "KeyGenerator", "HmacSHA256") { Generator("HmacSHA256") })
    }

    private class Made(provider: Provider, type: String, algorithm: String, val make: () -> Any) :
        Service(provider, type, algorithm, AndroidKeyStoreProvider::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    companion object {
        /** The keys of this process, by alias. */
        val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider; one left by an earlier Robolectric sandbox (other classes) is replaced. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are only generated in this keystore.")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are only generated in this keystore.")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not kept in this keystore.")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("This keystore lives in memory only.")
    }

    class Generator(private val algorithm: String) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialised" }
            val bits = if (spec.keySize > 0) spec.keySize else 256
            // Unlike the Android keystore, whose secret keys do not expose their material, this
            // returns a plain SecretKeySpec with readable bytes. It keeps only the size and alias
            // of the spec, so purposes, block modes and other limits the device would enforce are
            // not checked.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}
