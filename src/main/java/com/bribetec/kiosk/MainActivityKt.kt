package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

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
        preferences.edit().putString("config", updatedConfig.raw()).apply()
        pendingConfig.value = updatedConfig
        appearanceHex.value = response.getJSONObject("theme").getString("backgroundColor")
        appearanceStatus.value = "Saved on backend. Applies at the next customer session."
        error.value = ""
    } catch (throwable: Exception) {
        error.value = "Appearance was not saved: ${throwable.message}"
    } finally {
        // Cleared even on failure so the busy state cannot stick.
        appearanceBusy.value = false
    }
}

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
        // Only a stale cart is retried, and only once; a second failure or any other API error
        // reaches the caller.
        if (error.code != "CART_STALE") throw error
        // A stale cart is repriced from a fresh menu and quoted again.
        val refreshedMenu = request(base.value, token.value, "/menu")
        // Each repriced line is written back at its own index, so this relies on the refreshed
        // list keeping the cart's order and length.
        refreshedCartPrices(cart.toList(), refreshedMenu).forEachIndexed { index, line -> cart[index] = line }
        menu.value = refreshedMenu
        preferences.edit().putString("menu", refreshedMenu.toString()).apply()
        // The old quote is cleared so a pre-repricing total is never shown.
        quote.value = null
        checkoutMessage.value = "Prices were updated. Please review the confirmed total before paying."
        request(base.value, token.value, "/quote", "POST", checkoutBody(cart, dining, tipChoice, loyaltyContext, rewardTier, finalQuote, "final-quote-preview"))
    }
} ?: throw IOException("Final quote timed out")
