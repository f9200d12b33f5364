/*
 * Hosts the fullscreen kiosk Compose UI and relays USB attach intents as an app-scoped broadcast.
 * It also holds shared backend helpers: request adds a bearer token and pairingRequest an optional
 * pairing secret, both through KioskNetwork.json. The suspend helpers write results into
 * caller-owned MutableState holders and persist config or menu JSON in SharedPreferences, so a
 * cached menu can stand in when the backend fails. The final quote retries once after a CART_STALE
 * error, after repricing the cart from a fresh menu.
 */
package com.bribetec.kiosk

import android.content.Intent
import android.content.SharedPreferences
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject


class MainActivity : ComponentActivity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar so the kiosk UI fills the screen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An attach that arrives while the activity runs is rebroadcast to this package under the
        // action handleUsbIntent treats like a system attach.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            sendBroadcast(
                Intent("$packageName.PRINTER_USB_ATTACHED")
                    .setPackage(packageName)
            )
        }
    }
}


internal suspend fun request(base: String, token: String, path: String, method: String = "GET", body: JSONObject? = null) = KioskNetwork.json(base, path, method, body, mapOf("Authorization" to "Bearer $token"))
/**
 * A blank claimSecret sends no headers; otherwise the secret goes in X-Pairing-Secret.
 */
internal suspend fun pairingRequest(base: String, path: String, method: String = "GET", claimSecret: String = "") = KioskNetwork.json(base, path, method, null, if (claimSecret.isBlank()) emptyMap() else mapOf("X-Pairing-Secret" to claimSecret))
internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
internal fun JSONArray.objectsOrStrings() = (0 until length()).map { getString(it) }
/**
 * Example: one line with variation v1, quantity 2 and no modifiers gives lines [{variationId v1,
 * quantity 2, modifierIds [], expectedUnitAmount price}].
 */
internal fun cartBody(cart: List<CartLine>, key: String, dining: String) = JSONObject()
    .put("requestKey", key)
    .put("dining", dining)
    .put("lines", JSONArray().apply { cart.forEach { put(JSONObject().put("variationId", it.variation).put("quantity", it.quantity).put("modifierIds", JSONArray(it.modifiers)).put("expectedUnitAmount", it.price)) } })

/**
 * Posts the chosen background, where null is sent as JSON null. On success the returned config is
 * stored as pending rather than applied, and failures land in error. The busy flag is cleared in
 * every case.
 */
private suspend fun updateAppearance(
    preferences: SharedPreferences,
    appearanceBusy: MutableState<Boolean>,
    base: MutableState<String>,
    token: MutableState<String>,
    pendingConfig: MutableState<KioskConfig>,
    appearanceHex: MutableState<String>,
    appearanceStatus: MutableState<String>,
    error: MutableState<String>,
    backgroundColor: String?
) {
    appearanceBusy.value = true
    try {
        val response = request(
            base.value,
            token.value,
            "/device/appearance",
            "POST",
            JSONObject().put("backgroundColor", backgroundColor ?: JSONObject.NULL)
        )
        val updatedConfig = KioskConfig(response)
        // Saved before pendingConfig is set, so the stored config matches what is pending.
        preferences.edit().putString("config", updatedConfig.raw()).apply()
        pendingConfig.value = updatedConfig
        appearanceHex.value = response.getJSONObject("theme").getString("backgroundColor")
        appearanceStatus.value = "Saved on backend. Applies at the next customer session."
        error.value = ""
    } catch (throwable: Exception) {
        error.value = "Appearance was not saved: ${throwable.message}"
    } finally {
        appearanceBusy.value = false
    }
}

/**
 * Fetches the menu and caches its JSON; on any failure the cached copy is used, or null, and error
 * is set.
 */
private suspend fun loadMenu(
    preferences: SharedPreferences,
    base: MutableState<String>,
    token: MutableState<String>,
    menu: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    try {
        val response = request(base.value, token.value, "/menu")
        menu.value = response
        preferences.edit().putString("menu", menu.value.toString()).apply()
        error.value = ""
    } catch (throwable: Exception) {
        // Fall back to the last cached menu, if it can still be parsed.
        menu.value = runCatching { JSONObject(preferences.getString("menu", "")!!) }.getOrNull()
        error.value = "Menu may be offline: ${throwable.message}"
    }
}

/**
 * Requests a final-quote preview. The 15-second limit covers both attempts and the menu refetch,
 * and a timeout surfaces as IOException.
 */
internal suspend fun authoritativeReviewQuote(
    cart: SnapshotStateList<CartLine>,
    preferences: SharedPreferences,
    base: MutableState<String>,
    token: MutableState<String>,
    dining: MutableState<String>,
    tipChoice: MutableState<JSONObject?>,
    loyaltyContext: MutableState<String>,
    rewardTier: MutableState<String>,
    finalQuote: MutableState<JSONObject?>,
    menu: MutableState<JSONObject?>,
    quote: MutableState<JSONObject?>,
    checkoutMessage: MutableState<String>
): JSONObject = withTimeoutOrNull(15_000) {
    try {
        request(base.value, token.value, "/quote", "POST", checkoutBody(cart, dining, tipChoice, loyaltyContext, rewardTier, finalQuote, "final-quote-preview"))
    } catch (error: KioskApiException) {
        // Only CART_STALE triggers the retry; other API errors propagate.
        if (error.code != "CART_STALE") throw error
        // A stale cart is repriced from a fresh menu and quoted again.
        val refreshedMenu = request(base.value, token.value, "/menu")
        // Lines are written back by index so the observed cart list updates in place.
        refreshedCartPrices(cart.toList(), refreshedMenu).forEachIndexed { index, line -> cart[index] = line }
        menu.value = refreshedMenu
        preferences.edit().putString("menu", refreshedMenu.toString()).apply()
        // The earlier quote is dropped because its prices no longer apply.
        quote.value = null
        checkoutMessage.value = "Prices were updated. Please review the confirmed total before paying."
        request(base.value, token.value, "/quote", "POST", checkoutBody(cart, dining, tipChoice, loyaltyContext, rewardTier, finalQuote, "final-quote-preview"))
    }
} ?: throw IOException("Final quote timed out")
