package com.bribetec.kiosk

import android.content.Context

/**
 * The device credential (legacy backend, or the platform's with platform = true) and the pairing
 * secret, sealed under a Keystore key in the "kiosk" prefs. Plain values left by older versions
 * ("token", "pairingSecret") are read once and sealed.
 */
class DeviceCredentialStore(context: Context, platform: Boolean = false) {
    private val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
    private val vault = ProfileVault(if (platform) "kioskPlatformCredential" else "kioskDeviceCredential")
    private val tokenKey = if (platform) "platformEncryptedDeviceToken" else "encryptedDeviceToken"
    private val legacyTokenKey = if (platform) "" else "token"

    fun read(): String = read(tokenKey, legacyTokenKey)
    fun save(token: String) = write(tokenKey, legacyTokenKey, token)
    fun readEncrypted(value: String): String = vault.open(value)
    fun clear() = prefs.edit().remove(tokenKey).remove(legacyTokenKey).apply()

    fun readPairingSecret(): String = read("encryptedPairingSecret", "pairingSecret")
    fun savePairingSecret(secret: String) = write("encryptedPairingSecret", "pairingSecret", secret)
    fun clearPairingSecret() = prefs.edit().remove("encryptedPairingSecret").remove("pairingSecret").apply()

    private fun read(key: String, legacyKey: String): String {
        prefs.getString(key, null)?.takeIf { it.isNotBlank() }?.let { return readEncrypted(it) }
        val legacy = if (legacyKey.isEmpty()) "" else prefs.getString(legacyKey, "").orEmpty()
        if (legacy.isNotBlank()) write(key, legacyKey, legacy)
        return legacy
    }

    private fun write(key: String, legacyKey: String, value: String) {
        prefs.edit().putString(key, vault.seal(value)).apply { if (legacyKey.isNotEmpty()) remove(legacyKey) }.apply()
    }
}
