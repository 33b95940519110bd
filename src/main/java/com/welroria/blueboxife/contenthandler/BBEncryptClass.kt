/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and exchanges the
 * ciphertext as Base64 text. The constructor runs initCipher to build the key, the IV and two
 * Cipher objects. The private encrypt and decrypt re-initialise their cipher with that key and IV
 * before each use. The public helpers wrap them with Base64 and string conversion, and return null
 * for null input or for any exception.
 */
package com.welroria.blueboxife.contenthandler

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * This class performs the various un-/encryption functions for the application.
 */
class BBEncryptClass() {
    private val iv = byteArrayOf(0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0)

    private var secretKeySpec: SecretKeySpec? = null
    private var encryptCipher: Cipher? = null
    private var decryptCipher: Cipher? = null
    private var ivspec: IvParameterSpec? = null

    init {
        this.initCipher()
    }

    private fun encrypt(unencrypted: ByteArray): ByteArray {
        // Re-initialising before each doFinal resets the cipher, so the same key and IV turn the
        // same plaintext into the same ciphertext on every call.
        encryptCipher!!.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivspec)
        return encryptCipher!!.doFinal(unencrypted)
    }

    private fun decrypt(encrypted: ByteArray): ByteArray {
        decryptCipher!!.init(Cipher.DECRYPT_MODE, secretKeySpec, ivspec)
        return decryptCipher!!.doFinal(encrypted)
    }

    private fun initCipher () {
        // The key is the UTF-8 bytes of this string. AES accepts only 16, 24 or 32 byte keys; any
        // other length makes init throw, and the helpers then return null.
        this.secretKeySpec = SecretKeySpec("REPLACE_WITH_KEY".toByteArray(Charsets.UTF_8), "aes")
        this.encryptCipher = Cipher.getInstance("aes/CBC/PKCS5Padding")
        this.decryptCipher = Cipher.getInstance("aes/CBC/PKCS5Padding")
        this.ivspec = IvParameterSpec(iv)
    }


    /**
     * Helper functions
     */
    fun decryptEncodedString (message: String?) : String? {
        try {
            if (message != null) {
                // Each call builds a fresh instance and does not use this object's own ciphers.
                val decryptMachine = BBEncryptClass()
                val decryptedMessage = decryptMachine.decrypt(
                    Base64.decode(message, Base64.DEFAULT)
                )
                // Kotlin's String(ByteArray) decodes as UTF-8, matching the UTF-8 default of
                // toByteArray() used when encrypting.
                return String(decryptedMessage)
            } else {
                return null
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    fun encryptEncodedString (message: String?) : String? {
        try {
            if (message != null) {
                val encryptMachine = BBEncryptClass()
                // Base64.DEFAULT wraps lines and adds a trailing newline. Base64.decode with
                // DEFAULT accepts that output, so the two helpers round-trip.
                val encryptedMessage = Base64.encode(encryptMachine.encrypt(message.toByteArray()), Base64.DEFAULT)
                return String(encryptedMessage)
            } else {
                return null
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

}
