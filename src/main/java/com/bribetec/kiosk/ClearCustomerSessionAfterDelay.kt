/*
 * Waits for the configured success delay and then resets the customer session. The function holds
 * no logic of its own. It passes every state holder it receives straight to clearCustomerSession
 * and fixes cancelAdmission to true. The reset therefore covers the cart, checkout, loyalty, menu,
 * media, configuration and retry counters in a single call.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Each parameter reaches clearCustomerSession unchanged, so any state holder added to the reset
 * must be threaded through this signature and the call below.
 */
internal suspend fun clearCustomerSessionAfterDelay(
    config: MutableState<KioskConfig>,
    prefs: SharedPreferences,
    admissionGate: CustomerAdmissionGate,
    cart: SnapshotStateList<CartLine>,
    screen: MutableState<String>,
    checkoutId: MutableState<String>,
    requestKey: MutableState<String>,
    admissionRequested: MutableState<Boolean>,
    admissionStatus: MutableState<String>,
    customerEpoch: MutableIntState,
    phone: MutableState<String>,
    loyaltyProgram: MutableState<JSONObject?>,
    loyaltyContext: MutableState<String>,
    rewards: MutableState<JSONObject?>,
    rewardTier: MutableState<String>,
    tipChoice: MutableState<JSONObject?>,
    finalQuote: MutableState<JSONObject?>,
    loyaltyOutcome: MutableState<JSONObject?>,
    checkoutMessage: MutableState<String>,
    loyaltyBusy: MutableState<Boolean>,
    enrollmentKey: MutableState<String>,
    selected: MutableState<JSONObject?>,
    category: MutableState<String>,
    quote: MutableState<JSONObject?>,
    dining: MutableState<String>,
    orderNumber: MutableState<String>,
    status: MutableState<String>,
    error: MutableState<String>,
    customerSessionActive: MutableState<Boolean>,
    pendingConfig: MutableState<KioskConfig?>,
    pendingMenu: MutableState<JSONObject?>,
    menu: MutableState<JSONObject?>,
    pendingUi: MutableState<MediaSyncResult?>,
    media: MutableState<List<MediaEntry>>,
    customerAssets: MutableState<Map<String, File>>,
    idleHealthRetry: MutableIntState,
    preflightRetry: MutableIntState
) {
    // successMillis() is read once when the wait begins, so a config change during the wait does
    // not change its length. If the coroutine is cancelled while waiting, delay throws and the
    // session is not cleared.
    delay(config.value.successMillis())
    // config is passed as the state holder itself, so clearCustomerSession sees its current value
    // rather than the one read for the delay. cancelAdmission is the only argument fixed here
    // instead of being passed in.
    clearCustomerSession(
        prefs,
        admissionGate,
        cart,
        screen,
        checkoutId,
        requestKey,
        admissionRequested,
        admissionStatus,
        customerEpoch,
        phone,
        loyaltyProgram,
        loyaltyContext,
        rewards,
        rewardTier,
        tipChoice,
        finalQuote,
        loyaltyOutcome,
        checkoutMessage,
        loyaltyBusy,
        enrollmentKey,
        selected,
        category,
        quote,
        dining,
        orderNumber,
        status,
        error,
        customerSessionActive,
        pendingConfig,
        pendingMenu,
        menu,
        config,
        pendingUi,
        media,
        customerAssets,
        idleHealthRetry,
        preflightRetry,
        cancelAdmission = true
    )
}
