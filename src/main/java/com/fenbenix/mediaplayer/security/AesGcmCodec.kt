/*
 * Encrypts strings with AES-GCM into a versioned text token, and derives hex HMAC-SHA256
 * identifiers using a separate key.
 */
package com.fenbenix.mediaplayer.security

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AesGcmCodec(
    private val aes: SecretKey,
    private val hmac: SecretKey,
) : SecretCodec {
    override fun encrypt(value: String, purpose: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aes)
        // The purpose is authenticated but not encrypted, so a token decrypts only under the same
        // purpose it was made with.
        cipher.updateAAD(purpose.toByteArray())
        val encrypted = cipher.doFinal(value.toByteArray())
        // The token layout is v1.<base64 IV>.<base64 ciphertext with tag>, and the cipher chooses
        // a fresh IV on each call.
        return "v1.${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}.${Base64.encodeToString(encrypted, Base64.NO_WRAP)}"
    }

    override fun decrypt(value: String, purpose: String): String {
        val parts = value.split('.')
        require(parts.size == 3 && parts[0] == "v1") { "Unsupported encrypted data." }
        val iv = Base64.decode(parts[1], Base64.NO_WRAP)
        // Only 12-byte IVs are accepted, and the tag is read as 128 bits; a wrong key, wrong
        // purpose or altered token makes doFinal throw.
        require(iv.size == 12) { "Invalid encrypted data." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aes, GCMParameterSpec(128, iv))
        cipher.updateAAD(purpose.toByteArray())
        return cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)).toString(Charsets.UTF_8)
    }

    override fun identifier(value: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(hmac)
        // Each byte is masked to 0..255 so negative bytes print as two hex digits, giving 64
        // characters in all.
        return mac.doFinal(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
