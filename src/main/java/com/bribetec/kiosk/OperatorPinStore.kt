/*
 * Stores an operator PIN as salted PBKDF2 in shared preferences and checks entered PINs against
 * it. Verification also accepts an older plain SHA-256 hex value and rewrites it in PBKDF2 form
 * after a match.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal class OperatorPinStore(private val prefs: SharedPreferences) {
  val isConfigured: Boolean
    get() = prefs.getString("pinHash", null) != null

  /**
   * Accepts only 6 to 32 ASCII digits.
   */
  fun valid(pin: String) = pin.length in 6..32 && pin.all { it in '0'..'9' }

  fun save(pin: String): Boolean {
    require(valid(pin))
    // A fresh salt on each save makes the same PIN store a different string each time.
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    // Stored as pbkdf2:rounds:salt hex:hash hex; commit returns false if the write fails.
    return prefs.edit().putString(
      "pinHash",
      "pbkdf2:120000:${salt.hex()}:${pin.derive(salt, 120000).hex()}",
    ).commit()
  }

  fun verify(pin: String): Boolean {
    val stored = prefs.getString("pinHash", null) ?: return false
    // Too few parts, a non-numeric round count or non-hex text throws inside runCatching and
    // becomes false.
    val verified = runCatching {
      if (stored.startsWith("pbkdf2:")) {
        val parts = stored.split(':')
        val rounds = parts[1].toInt()
        // Round counts outside 10,000 to 1,000,000 are rejected.
        require(rounds in 10_000..1_000_000)
        MessageDigest.isEqual(pin.derive(parts[2].bytes(), rounds), parts[3].bytes())
      } else {
        MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()), stored.bytes())
      }
    }.getOrDefault(false)
    // Upgrade a legacy plain SHA-256 hash to PBKDF2 once the PIN is known to be correct.
    if (verified && !stored.startsWith("pbkdf2:") && valid(pin)) {
      save(pin)
    }
    return verified
  }

  private fun String.derive(salt: ByteArray, rounds: Int): ByteArray {
    // Asks for 256 bits, so the derived hash is 32 bytes.
    val spec = PBEKeySpec(toCharArray(), salt, rounds, 256)
    return try {
      SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded!!
    } finally {
      // Runs even when derivation throws.
      spec.clearPassword()
    }
  }

  private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

  private fun String.bytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
