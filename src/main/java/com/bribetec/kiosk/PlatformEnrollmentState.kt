/*
 * Decides whether a config belongs to a different tenant and kiosk pair than before and, if so,
 * clears the cached config, menus and media diagnostics. "platformMediaBinding" is rewritten on
 * every call. When it is absent, the previous pair is derived from the stored "config".
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

/** Durable reset boundary for one platform provisioning identity. */
object PlatformEnrollmentState {
  @Throws(JSONException::class)
  fun accept(
    prefs: SharedPreferences,
    config: JSONObject
  ): Boolean {
    val current = LocalMediaStore.tenant(config) + ":" +
      config.getString("kioskId")
    val previous = prefs.getString("platformMediaBinding", null)
      ?: runCatching {
        prefs.getString("config", null)?.let { raw ->
          val old = JSONObject(raw)
          LocalMediaStore.tenant(old) + ":" + old.getString("kioskId")
        }
      }.getOrNull()
    // With no earlier binding, the call counts as unchanged and nothing is cleared.
    val changed = previous != null && previous != current
    if (changed) {
      val activePayment =
        prefs.getString("checkoutId", "").orEmpty().isNotBlank() ||
          prefs.getString("requestKey", "").orEmpty().isNotBlank()
      // Re-enrollment is refused while a checkout or request key is stored, and all preferences
      // are left as they were.
      if (activePayment) {
        throw IllegalArgumentException("REENROLLMENT_REQUIRES_PAYMENT_RECOVERY")
      }
      val editor = prefs.edit()
      listOf(
        "config",
        "menu",
        "pendingCatalogMenu",
        "pendingPresentationConfig",
        "lastKnownGoodConfig",
        "lastKnownGoodMenu",
        "productMediaDiagnostics",
        "presentationMediaDiagnostics"
      ).forEach(editor::remove)
      // commit writes synchronously, so the cleared keys and new binding are saved before accept
      // returns true.
      editor.putString("platformMediaBinding", current).commit()
    } else {
      prefs.edit().putString("platformMediaBinding", current).apply()
    }
    return changed
  }
}
