/*
 * Submits a checkout: it builds the request body, saves it with storeCart before any network call,
 * then sends it and records the returned id and state in the shared UI state. If the save fails,
 * nothing is sent. If the send fails, checkoutRejectedBeforeCreation decides whether to clear the
 * attempt and return to the cart or to keep it and move to the payment screen.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun checkoutSubmit(
    prefs: SharedPreferences,
    requestKey: MutableState<String>,
    cart: SnapshotStateList<CartLine>,
    dining: MutableState<String>,
    tipChoice: MutableState<JSONObject?>,
    loyaltyContext: MutableState<String>,
    rewardTier: MutableState<String>,
    finalQuote: MutableState<JSONObject?>,
    checkoutId: MutableState<String>,
    screen: MutableState<String>,
    checkoutMessage: MutableState<String>,
    base: MutableState<String>,
    token: MutableState<String>,
    status: MutableState<String>,
    error: MutableState<String>
) {
    try {
        val platform = PlatformRuntimeTransport.config
        // With PlatformRuntimeTransport.config set, the body carries only the quote id, request
        // key and quote selection; otherwise checkoutBody assembles it from the cart and customer
        // choices.
        val body = if (platform != null) nativePaymentInput(finalQuote.value!!.getString("quoteId"), requestKey.value, finalQuote.value!!.getJSONObject("selection"))
            else checkoutBody(cart, dining, tipChoice, loyaltyContext, rewardTier, finalQuote, requestKey.value, true)
        // The checkout body is stored locally before it is sent.
        val durablyStored = withContext(Dispatchers.IO) { storeCart(prefs, body, requestKey) }
        if (!durablyStored) {
            clearRejectedAttempt(prefs, checkoutId, requestKey)
            screen.value = "review"
            checkoutMessage.value = "Could not save this checkout safely. Please ask a team member for help."
            return
        }
        // base and token are read once, so the request uses the values held at this point.
        val credentialBase = base.value
        val credentialToken = token.value
        val created = if (platform != null) nativeFinancialDispatch(platform, credentialToken, "payment", body) else request(credentialBase, credentialToken, "/checkouts", "POST", body)
        checkoutId.value = created.getString("id")
        // apply() writes the id to preferences asynchronously under "checkoutId".
        prefs.edit().putString("checkoutId", checkoutId.value).apply()
        status.value = created.optString("state")
        error.value = ""
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still cancels instead of being reported as a
        // checkout error.
        if (e is CancellationException) throw e
        if (checkoutRejectedBeforeCreation(e)) {
            clearRejectedAttempt(prefs, checkoutId, requestKey)
            error.value = "The order needs a new price check. Review your cart before paying."
            screen.value = "cart"
        } else {
            error.value = "Checking the existing payment. Please ask a team member for help."
            screen.value = "payment"
        }
    }
}
