/*
 * Supplies the app's SecretCodec, backed by keys that are held in, or wrapped by, the Android
 * keystore. The first call to any method builds the real codec once, under a lock that all
 * instances share. From API 23 it uses AES and HMAC keys held in the keystore; before that it uses
 * random key material kept in a file and wrapped with a keystore RSA key. All later calls go to
 * that one AesGcmCodec, so tokens and identifiers stay stable across restarts as long as the keys
 * survive.
 */
package com.fenbenix.mediaplayer.security

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import androidx.annotation.RequiresApi
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class AndroidSecretCodec(context: Context) : SecretCodec {
    private val app = context.applicationContext
    /**
     * The lazy belongs to each instance, so the companion lock is what serializes key creation
     * across separate instances.
     */
    private val delegate by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        synchronized(keyLock) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ModernKeys.codec() else legacyCodec()
        }
    }

    override fun encrypt(value: String, purpose: String): String = delegate.encrypt(value, purpose)
    override fun decrypt(value: String, purpose: String): String = delegate.decrypt(value, purpose)
    override fun identifier(value: String): String = delegate.identifier(value)

    // Before API 23: random key material, wrapped with a keystore RSA key and kept in a file.
    private fun legacyCodec(): SecretCodec {
        val alias = "tplayer.keys.rsa.v1"
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val file = AtomicFile(File(app.noBackupFilesDir, "wrapped-keys.v1"))
        // The file's existence is read before any key is made, and it decides both the consistency
        // check and whether to unwrap or create.
        val hadWrappedKeys = file.baseFile.exists()
        // A wrapped-key file without its RSA key cannot be unwrapped, so failing here stops new
        // material from replacing keys that saved tokens need.
        check(!hadWrappedKeys || ks.containsAlias(alias)) {
            "Saved keys are unavailable. Re-add saved sources after resetting secure data."
        }
        if (!ks.containsAlias(alias)) {
            val start = Calendar.getInstance()
            // The self-signed certificate is valid for thirty years from creation.
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            val spec = KeyPairGeneratorSpec.Builder(app)
                .setAlias(alias)
                .setKeySize(2048)
                .setSubject(X500Principal("CN=TN-Player local keys"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.time)
                .setEndDate(end.time)
                .build()
            KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
                initialize(spec)
                generateKeyPair()
            }
        }

        val keyMaterial = if (hadWrappedKeys) {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, ks.getKey(alias, null))
            cipher.doFinal(file.readFully())
        } else {
            // 64 random bytes: the first 32 become the AES key and the last 32 the HMAC key.
            val raw = ByteArray(64).also(SecureRandom()::nextBytes)
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, ks.getCertificate(alias).publicKey)
            val wrapped = cipher.doFinal(raw)
            // AtomicFile writes to a separate file and swaps it in only on finishWrite, so a
            // failed write leaves no partial key file behind.
            file.startWrite().let { stream ->
                try {
                    stream.write(wrapped)
                    file.finishWrite(stream)
                } catch (e: Exception) {
                    file.failWrite(stream)
                    throw e
                }
            }
            raw
        }
        check(keyMaterial.size == 64) { "Invalid local key data." }
        val codec = AesGcmCodec(
            SecretKeySpec(keyMaterial.copyOfRange(0, 32), "AES"),
            SecretKeySpec(keyMaterial.copyOfRange(32, 64), "HmacSHA256"),
        )
        // Zeroes the local buffer once both key specs have been built from it.
        keyMaterial.fill(0)
        return codec
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private object ModernKeys {
        /**
         * Each key is generated only when its alias is missing, so existing tokens keep decrypting
         * across launches.
         */
        fun codec(): SecretCodec {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val aesAlias = "tplayer.keys.aes.v1"
            val macAlias = "tplayer.keys.hmac.v1"
            if (!ks.containsAlias(aesAlias)) {
                val spec = KeyGenParameterSpec.Builder(
                    aesAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build()
                KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
                    init(spec)
                    generateKey()
                }
            }
            if (!ks.containsAlias(macAlias)) {
                val spec = KeyGenParameterSpec.Builder(macAlias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setKeySize(256)
                    .build()
                KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore").apply {
                    init(spec)
                    generateKey()
                }
            }
            // The casts assume each alias holds a symmetric key, as generated above.
            return AesGcmCodec(
                ks.getKey(aesAlias, null) as SecretKey,
                ks.getKey(macAlias, null) as SecretKey,
            )
        }
    }

    companion object {
        /**
         * Shared by all instances so that concurrent first uses cannot both generate keys.
         */
        private val keyLock = Any()
    }
}
