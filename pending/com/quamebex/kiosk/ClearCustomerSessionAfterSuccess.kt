/*
 * After a successful order, this waits for the configured success-screen time and then hands every
 * piece of session state to clearCustomerSession, passing a trailing true. It does nothing else
 * itself. Because delay is cancellable, cancelling the calling coroutine during the wait throws
 * out of delay, and the reset never runs.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The config is read once, before the delay starts, so a config change that lands during the wait
 * does not change how long this wait lasts.
 */
internal suspend fun clearCustomerSessionAfterSuccess(
    config: MutableState<KioskConfig>,
    cart: SnapshotStateList<CartLine>,
    prefs: SharedPreferences,
    customerEpoch: MutableIntState,
    phone: MutableState<String>,
    loyaltyProgram: MutableState<JSONObject?>,
    loyaltyContext: MutableState<String>,
    rewards: MutableState<JSONObject?>,
    rewardTier: MutableState<String>,
    tipChoice: MutableState<JSONObject>,
    finalQuote: MutableState<JSONObject?>,
    loyaltyOutcome: MutableState<JSONObject?>,
    checkoutMessage: MutableState<String>,
    loyaltyBusy: MutableState<Boolean>,
    enrollmentKey: MutableState<String?>,
    selected: MutableState<JSONObject?>,
    category: MutableState<String>,
    quote: MutableState<JSONObject?>,
    dining: MutableState<String>,
    orderNumber: MutableState<String?>,
    status: MutableState<String>,
    error: MutableState<String>,
    checkoutId: MutableState<String?>,
    requestKey: MutableState<String?>,
    customerSessionActive: MutableState<Boolean>,
    pendingConfig: MutableState<KioskConfig?>,
    pendingMenu: MutableState<JSONObject?>,
    menu: MutableState<JSONObject?>,
    pendingUi: MutableState<MediaSyncResult?>,
    media: MutableState<List<MediaEntry>>,
    customerAssets: MutableState<Map<String, File>>,
    screen: MutableState<String>,
    idleHealthRetry: MutableIntState,
    preflightRetry: MutableIntState,
) {
    // Keep the success screen up for the configured time, then reset the session.
    delay(config(config).successMillis())
    // The trailing positional true fills the parameter that follows preflightRetry in
    // clearCustomerSession. Kotlin accepts a positional argument after named ones only when every
    // argument sits in its declared position. So the named arguments must keep that declaration
    // order, which places config between pendingConfig and pendingMenu, unlike this function's own
    // parameter order. Reordering them, or inserting a parameter, would stop this call from
    // compiling.
    clearCustomerSession(
        cart = cart,
        prefs = prefs,
        customerEpoch = customerEpoch,
        phone = phone,
        loyaltyProgram = loyaltyProgram,
        loyaltyContext = loyaltyContext,
        rewards = rewards,
        rewardTier = rewardTier,
        tipChoice = tipChoice,
        finalQuote = finalQuote,
        loyaltyOutcome = loyaltyOutcome,
        checkoutMessage = checkoutMessage,
        loyaltyBusy = loyaltyBusy,
        enrollmentKey = enrollmentKey,
        selected = selected,
        category = category,
        quote = quote,
        dining = dining,
        orderNumber = orderNumber,
        status = status,
        error = error,
        checkoutId = checkoutId,
        requestKey = requestKey,
        customerSessionActive = customerSessionActive,
        pendingConfig = pendingConfig,
        config = config,
        pendingMenu = pendingMenu,
        menu = menu,
        pendingUi = pendingUi,
        media = media,
        customerAssets = customerAssets,
        screen = screen,
        idleHealthRetry = idleHealthRetry,
        preflightRetry = preflightRetry,
        true,
    )
}
