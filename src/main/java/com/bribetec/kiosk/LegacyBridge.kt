/*
 * Decides whether a legacy origin may be used. An origin is accepted only for one fixed https host
 * with the default port, no user info, query or fragment, and an empty or /staging path. bind
 * retains such an origin only in legacy mode, and allowed later matches against it.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import java.net.URI

object LegacyBridge {
    @Volatile var retainedOrigin: String? = null
        private set

    /**
     * Unparsable input throws inside runCatching and yields false. An explicit :443 is rejected,
     * because the port must be -1.
     */
    fun trusted(origin: String): Boolean = runCatching {
        val uri = URI(origin)
        uri.scheme == "https" && uri.host == "kiosk-api.fleet.example" && uri.port == -1 && uri.userInfo == null && uri.query == null && uri.fragment == null && uri.path in setOf("", "/staging")
    }.getOrDefault(false)

    fun inferred(prefs: SharedPreferences): Boolean {
        if (!trusted(prefs.getString("base", "").orEmpty())) return false
        return listOf("encryptedDeviceToken", "token", "encryptedPairingSecret", "pairingSecret").any { !prefs.getString(it, "").isNullOrBlank() }
    }

    fun bind(origin: String?, legacy: Boolean) { retainedOrigin = if (origin != null && legacy && trusted(origin)) origin else null }
    fun allowed(origin: String): Boolean = origin == retainedOrigin && trusted(origin)

    fun active(context: Context): Boolean = RuntimeProfiles.kind(context) == "LEGACY"
}
