/*
 * Stores an operator PIN in SharedPreferences as a salted PBKDF2-HMAC-SHA256 hash and checks
 * candidate PINs against it. save writes pbkdf2:iterations:salthex:hashhex, which verify splits
 * apart to rederive the hash and compare it in constant time.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class OperatorPinStore(private val prefs: SharedPreferences) {
    fun isConfigured() = prefs.getString("pinHash", null) != null
    /**
     * Accepts only 6 to 32 ASCII digits, e.g. "123456" passes while "12345" and "12a456" fail.
     */
    fun valid(pin: String) = pin.length in 6..32 && pin.all { it in '0'..'9' }
    fun save(pin: String): Boolean {
        require(valid(pin))
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iterations = 120_000
        val hash = derive(pin, salt, iterations)
        // commit writes synchronously and returns whether the write succeeded.
        return prefs.edit().putString("pinHash", "pbkdf2:$iterations:${salt.hex()}:${hash.hex()}").commit()
    }
    fun verify(pin: String): Boolean {
        val stored = prefs.getString("pinHash", null) ?: return false
        return runCatching {
            if (stored.startsWith("pbkdf2:")) {
                val parts = stored.split(':'); val iterations = parts[1].toInt()
                // Bounds the stored iteration count; an out-of-range count or malformed part
                // throws, and runCatching turns that into false.
                require(iterations in 10_000..1_000_000)
                MessageDigest.isEqual(derive(pin, parts[2].bytes(), iterations), parts[3].bytes())
            } else {
                MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()), stored.bytes())
            }
            // A matching legacy SHA-256 hash is upgraded to PBKDF2.
        }.getOrDefault(false).also { if (it && !stored.startsWith("pbkdf2:") && valid(pin)) save(pin) }
    }
    private fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
        return try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded }
        finally { spec.clearPassword() }
    }
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    /**
     * Decodes hex pairs, e.g. "0aff" gives the bytes 10 and -1.
     */
    private fun String.bytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
