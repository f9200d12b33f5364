/*
 * Submits a kiosk checkout: it builds the request body with the checkout flag set, saves the
 * attempt locally on the IO dispatcher, and only then POSTs it to /checkouts, storing the returned
 * id in state and SharedPreferences. If the local save fails, the attempt is cleared and the
 * customer returns to review without the backend being contacted. A failure classed as rejected
 * before creation clears the attempt and sends the customer back to the cart. Any other failure
 * keeps the request key and goes to payment. Cancellation is rethrown so it still propagates.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun submitCheckout(
    prefs: SharedPreferences,
    requestKey: MutableState<String?>,
    cart: SnapshotStateList<CartLine>,
    dining: MutableState<String>,
    tipChoice: MutableState<JSONObject>,
    loyaltyContext: MutableState<String>,
    rewardTier: MutableState<String>,
    finalQuote: MutableState<JSONObject?>,
    checkoutId: MutableState<String?>,
    screen: MutableState<String>,
    checkoutMessage: MutableState<String>,
    base: MutableState<String>,
    token: MutableState<String>,
    status: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        val body = kioskCheckoutBody(cart, dining, tipChoice, loyaltyContext, rewardTier, finalQuote, requestKey(requestKey), checkoutRequested = true)
        // The save must come before the POST, so a request that may reach the backend already has
        // a local record holding its request key.
        val persisted = withContext(Dispatchers.IO) { persistCheckoutAttempt(prefs, body, requestKey) }
        if (!persisted) {
            clearRejectedAttempt(prefs, checkoutId, requestKey)
            setScreen(screen, "review")
            setCheckoutMessage(checkoutMessage, "Could not save this checkout safely. Please ask a team member for help.")
            return
        }
        val created = request(base(base), token(token), "/checkouts", "POST", body) as JSONObject
        setCheckoutId(checkoutId, created.getString("id"))
        prefs.edit().putString("checkoutId", checkoutId(checkoutId)).apply()
        setStatus(status, created.optString("state"))
        setError(error, "")
    } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        if (caught.checkoutRejectedBeforeCreation()) {
            clearRejectedAttempt(prefs, checkoutId, requestKey)
            setError(error, "The order needs a new price check. Review your cart before paying.")
            setScreen(screen, "cart")
        } else {
            // Any other failure keeps the request key and moves on to the
            // payment screen to check the existing attempt.
            setError(error, "Checking the existing payment. Please ask a team member for help.")
            setScreen(screen, "payment")
        }
    }
}
