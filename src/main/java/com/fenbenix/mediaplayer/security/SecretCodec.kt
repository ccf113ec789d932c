/*
 * Contract for encrypting strings bound to a purpose label and for deriving stable keyed
 * identifiers from strings.
 */
package com.fenbenix.mediaplayer.security

interface SecretCodec {
    fun encrypt(value: String, purpose: String): String
    fun decrypt(value: String, purpose: String): String
    fun identifier(value: String): String
}
