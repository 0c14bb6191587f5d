/*
 * Keeps app secrets by wrapping a random AES key and IV with an RSA key pair held in the Android
 * keystore. On first construction, when the alias is missing, the RSA pair is generated, then the
 * AES key and IV are created, RSA-encrypted and saved as Base64 in the "ks" preferences. encrypt
 * and decrypt unwrap both values on every call and run AES-GCM, exchanging data as Base64 text.
 * The preferences object is public so callers can store ciphertexts beside the wrapped key
 * material.
 */
package com.velrito.witty.common.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * keychain
 */
class KS(context: Context) {

    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val sp: SharedPreferences = context.getSharedPreferences("ks", Context.MODE_PRIVATE)

    /**
     * Runs only when the RSA alias is absent; the RSA pair must exist first because generateAESKey
     * encrypts through its certificate.
     */
    init {
        if (!keyStore.containsAlias(ALIAS)) {
            generateKey(context)
            generateAESKey()
        }
    }

    private fun generateKey(context: Context) {
        val keyPairGenerator = KeyPairGenerator.getInstance("RSA", AKS)
        // API 23 and later use KeyGenParameterSpec; older releases use KeyPairGeneratorSpec, which
        // also needs a self-signed certificate subject, serial number and validity window, here 30
        // years from now.
        val keyGenParameterSpec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build()
        } else {
            val notBefore = Calendar.getInstance()
            val notAfter = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            KeyPairGeneratorSpec.Builder(context)
                .setAlias(ALIAS)
                .setSubject(X500Principal("CN=$ALIAS"))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(notBefore.time)
                .setEndDate(notAfter.time)
                .build()
        }
        keyPairGenerator.initialize(keyGenParameterSpec)
        keyPairGenerator.generateKeyPair()
    }
    /**
     * 因为android_keychain 只支持RSA机制 , 如果加密大量数据能力弱, 所以就选择RSA加解密AES的key, 使用AES加解密数据.
     */
    private fun generateAESKey() {
        // 16 random bytes give an AES-128 key; 12 bytes is the usual GCM nonce length.
        val ak = ByteArray(16).apply { SecureRandom().nextBytes(this) }
        val iv = SecureRandom().generateSeed(12)

        // Each value is RSA-wrapped separately and stored under its own name, so the preference
        // names iv and ak are taken in this file.
        var ciphertext = encryptRSA(iv)
        sp.edit().putString("iv", ciphertext).apply()

        ciphertext = encryptRSA(ak)
        sp.edit().putString("ak", ciphertext).apply()
    }

    /**
     * Unwraps the stored AES key with the keystore private key on every call; a missing entry
     * falls back to EMPTY.
     */
    private fun getAK(): SecretKey {
        val encryptedText = sp.getString("ak", null) ?: EMPTY
        val data = decryptRSA(encryptedText)

        return SecretKeySpec(data, AES)
    }

    private fun getIV(): ByteArray {
        val encryptedText = sp.getString("iv", null) ?: EMPTY
        return decryptRSA(encryptedText)
    }

    /**
     * RSA return base64
     */
    private fun encryptRSA(bytes: ByteArray): String {
        val keys = keyStore.getCertificate(ALIAS)
        val publicKey = keys.publicKey
        val cipher = Cipher.getInstance(RSA)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val encryptedBytes = cipher.doFinal(bytes)
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }

    /**
     * RSA return bytes
     */
    private fun decryptRSA(encryptedText: String): ByteArray {
        val keys = keyStore.getKey(ALIAS, null) as PrivateKey
        val cipher = Cipher.getInstance(RSA)
        cipher.init(Cipher.DECRYPT_MODE, keys)
        val decryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT)
        return cipher.doFinal(decryptedBytes)
    }

    /**
     * Each call performs two RSA decryptions to recover the key and IV before the AES-GCM pass;
     * the returned Base64 text includes the GCM authentication tag.
     */
    fun encrypt(bytes: ByteArray): String {
        val cipher = Cipher.getInstance(AES)
        cipher.init(Cipher.ENCRYPT_MODE, getAK(), IvParameterSpec(getIV()))
        val encryptedBytes = cipher.doFinal(bytes)
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }

    /**
     * Reverses encrypt; doFinal throws when the tag does not verify, so altered or foreign text
     * fails instead of returning bytes.
     */
    fun decrypt(encryptedText: String): ByteArray {
        val bytes = Base64.decode(encryptedText.toByteArray(), Base64.DEFAULT)
        val cipher = Cipher.getInstance(AES)
        cipher.init(Cipher.DECRYPT_MODE, getAK(), IvParameterSpec(getIV()))
        return cipher.doFinal(bytes)
    }

    companion object {
        private const val AKS = "AndroidKeyStore"
        private const val AES= "AES/GCM/NoPadding"
        private const val RSA = "RSA/ECB/PKCS1Padding"
        private const val ALIAS = "witty"
        /**
         * Public so Keychain can use the same fallback for missing entries.
         */
        const val EMPTY = ""
    }
}
