/*
 * Offers a process-wide key-value store whose values are encrypted by one KS instance and kept in
 * its preferences, reporting failures as false or null instead of throwing.
 */
package com.velrito.witty.common.util

import com.velrito.witty.common.ext.getAppContext

/**
 * keychain 管理
 */
object Keychain {
    /**
     * Built on first access to the object, which on first run may generate keystore keys.
     */
    private val ks = KS(getAppContext())

    fun set(key: String, value: ByteArray): Boolean {
        return try {
            val encryptedText = ks.encrypt(value)
            // apply writes asynchronously, so true means the edit was queued, not that it reached
            // disk.
            ks.sp.edit().putString(key, encryptedText).apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Stores the string's bytes in the platform default charset, which string() uses again when
     * decoding.
     */
    fun set(key: String, value: String): Boolean {
        return try {
            val encryptedText = ks.encrypt(value.toByteArray())
            ks.sp.edit().putString(key, encryptedText).apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun data(key: String): ByteArray? {
        return try {
            // Any exception, including a tag mismatch, yields null, so callers cannot tell which
            // step failed.
            val encryptedText = ks.sp.getString(key, null) ?: KS.EMPTY
            return ks.decrypt(encryptedText)
        } catch (e: Exception) {
            return null
        }
    }

    fun string(key: String): String? {
        return try {
            val encryptedText = ks.sp.getString(key, null) ?: KS.EMPTY
            val data = ks.decrypt(encryptedText)
            return String(data)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Removes only this entry; the wrapped key and IV stay in place.
     */
    fun remove(key: String) {
        ks.sp.edit().remove(key).apply()
    }


}
