/*
 * Encrypts backup payloads with AES-256-GCM. The key is derived in code, so a backup made on one
 * device restores on another. Layout: the magic "SWBK", a version byte, the 12-byte IV, then the
 * ciphertext with its 16-byte tag. Any mismatch, a wrong key or a failed tag check throws
 * BackupFormatException.
 */
package com.alravo.swpos.data

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object BackupCipher {
    private val MAGIC = "SWBK".toByteArray(Charsets.US_ASCII)
    private const val VERSION: Byte = 1
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val HEADER = 5 // magic + version

    private val key: SecretKeySpec by lazy {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("com.alravo.swpos/backup/v1".toByteArray(Charsets.UTF_8))
        SecretKeySpec(digest, "AES")
    }

    fun encrypt(plain: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(MAGIC)
        return MAGIC + byteArrayOf(VERSION) + iv + cipher.doFinal(plain)
    }

    fun decrypt(data: ByteArray): ByteArray {
        if (data.size < HEADER + IV_BYTES + TAG_BITS / 8) throw BackupFormatException()
        if (!data.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) || data[MAGIC.size] != VERSION) {
            throw BackupFormatException()
        }
        val iv = data.copyOfRange(HEADER, HEADER + IV_BYTES)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(MAGIC)
            cipher.doFinal(data, HEADER + IV_BYTES, data.size - HEADER - IV_BYTES)
        } catch (_: GeneralSecurityException) {
            throw BackupFormatException()
        }
    }
}
