/*
 * Two kiosk checkout steps that write their results into Compose state holders. The first reads a
 * payment's state and sets the screen to success, failed or payment; on success it prints a
 * ticket, clears the cart and drops the saved checkout keys. The second launches a loyalty lookup
 * by phone and routes to tip, rewards or join. Both rethrow cancellation and turn other exceptions
 * into a message.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun pollCheckout(preferences: SharedPreferences, deviceState: DeviceConfigurationState, localPrinter: LocalPrinterController, cart: SnapshotStateList<CartLine>, base: MutableState<String>, token: MutableState<String>, checkoutId: MutableState<String>, status: MutableState<String>, orderNumber: MutableState<String>, deviceName: MutableState<String>, loyaltyOutcome: MutableState<JSONObject?>, phone: MutableState<String>, screen: MutableState<String>, error: MutableState<String>) {
    try {
        // On the platform runtime the payment's state is read by its request id.
        val platform = PlatformRuntimeTransport.config
        // A missing requestKey is sent as an empty string. Without platform config, the checkout
        // is fetched over HTTP by the saved checkout id instead.
        var checkout = if (platform != null) nativeFinancialDispatch(platform, token.value, "payment-status", JSONObject().put("requestId", preferences.getString("requestKey", "")))
            else request(base.value, token.value, "/checkouts/${checkoutId.value}")
        // A checkout still being created is resubmitted from the saved cart.
        if (checkout.optString("state").startsWith("CREATING_")) {
            // If no pendingCart was saved, the CREATING_ response is kept, so the status shows
            // that state and the else branch keeps the payment screen.
            preferences.getString("pendingCart", null)?.let { pendingCart ->
                checkout = CheckoutCreation(base, token)(JSONObject(pendingCart))
            }
        }
        status.value = checkout.optString("state")
        orderNumber.value = checkout.optString("orderNumber")
        // Any state not listed below, including an empty one, falls to the payment screen.
        when (status.value) {
            "SUCCEEDED" -> {
                deviceState.completedControlledTest()
                // getString throws if id or orderNumber is missing; the catch then shows the retry
                // message and the cart and saved keys stay.
                localPrinter.confirmedPayment(PickupTicket(checkout.getString("id"), checkout.getString("orderNumber"), deviceName.value))
                loyaltyOutcome.value = checkout.optJSONObject("loyalty")
                phone.value = ""
                cart.clear()
                // These are the keys read above, so removing them stops a finished checkout from
                // being looked up or resubmitted again.
                preferences.edit().remove("checkoutId").remove("requestKey").remove("pendingCart").apply()
                screen.value = "success"
            }
            "CANCELED" -> screen.value = "failed"
            "FAILED" -> screen.value = "failed"
            else -> screen.value = "payment"
        }
        // The error is cleared only after a pass with no exception.
        error.value = ""
    } catch (caught: Exception) { if (caught is CancellationException) throw caught; error.value = "Connection lost. Retrying checkout status." }
}

fun identifyLoyalty(scope: CoroutineScope, customerEpoch: MutableIntState, loyaltyBusy: MutableState<Boolean>, checkoutMessage: MutableState<String>, base: MutableState<String>, token: MutableState<String>, phone: MutableState<String>, enrollmentKey: MutableState<String>, screen: MutableState<String>, loyaltyContext: MutableState<String>, rewards: MutableState<JSONObject?>, enroll: Boolean) {
    // The epoch is captured before launching. If the counter moves on, say from 3 to 4, while the
    // request runs, the result, the error text and the busy reset are all skipped.
    val epoch = customerEpoch.intValue
    loyaltyBusy.value = true
    checkoutMessage.value = ""
    scope.launch {
        try {
            val response = request(base.value, token.value, "/loyalty/identify", "POST", JSONObject().put("phone", phone.value).put("enroll", enroll).put("enrollmentKey", enrollmentKey.value))
            if (epoch != customerEpoch.intValue) return@launch
            // The phone is cleared for tip and rewards but kept for join. Rewards are reset so the
            // rewards screen starts empty.
            if (!response.optBoolean("available")) { phone.value = ""; screen.value = "tip" } else if (response.optBoolean("found")) { phone.value = ""; loyaltyContext.value = response.getString("contextId"); rewards.value = null; screen.value = "rewards" } else screen.value = "join"
        } catch (caught: Exception) {
            if (caught is CancellationException) throw caught
            if (epoch == customerEpoch.intValue) checkoutMessage.value = "Loyalty is unavailable or the number is invalid. Try again, or continue without loyalty."
        } finally { if (epoch == customerEpoch.intValue) loyaltyBusy.value = false }
    }
}
