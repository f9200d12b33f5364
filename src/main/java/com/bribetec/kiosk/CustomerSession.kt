package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.UUID
import org.json.JSONObject

// Resets all customer state and applies config, menu and media updates that were held back during the session.
internal fun clearCustomerSession(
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
    config: MutableState<KioskConfig>,
    pendingUi: MutableState<MediaSyncResult?>,
    media: MutableState<List<MediaEntry>>,
    customerAssets: MutableState<Map<String, File>>,
    idleHealthRetry: MutableIntState,
    preflightRetry: MutableIntState,
    cancelAdmission: Boolean = false,
) {
    // The epoch is bumped before anything else is cleared, so any value captured from it earlier
    // no longer matches once this call returns.
    customerEpoch.intValue = customerEpoch.intValue + 1
    phone.value = ""
    loyaltyProgram.value = null
    loyaltyContext.value = ""
    rewards.value = null
    rewardTier.value = ""
    tipChoice.value = null
    finalQuote.value = null
    loyaltyOutcome.value = null
    checkoutMessage.value = ""
    loyaltyBusy.value = false
    // Each new session gets a fresh random enrollment key, so a key from the previous customer is
    // never reused.
    enrollmentKey.value = UUID.randomUUID().toString()
    cart.clear()
    selected.value = null
    category.value = ""
    quote.value = null
    dining.value = ""
    orderNumber.value = ""
    status.value = ""
    error.value = ""
    checkoutId.value = ""
    requestKey.value = ""
    customerSessionActive.value = false
    admissionRequested.value = false
    admissionStatus.value = ""
    if (cancelAdmission) admissionGate.invalidate()
    // These are the same three keys that clearRejectedAttempt removes. apply() writes them
    // asynchronously, but the in-memory state above is already cleared.
    prefs.edit().remove("checkoutId").remove("requestKey").remove("pendingCart").apply()
    // Held-back config, menu and media are applied only here, after all customer state is cleared,
    // so they never change under an active customer. Each pending slot is emptied once it has been
    // applied.
    pendingConfig.value?.let {
        config.value = it
        pendingConfig.value = null
    }
    pendingMenu.value?.let {
        menu.value = it
        pendingMenu.value = null
    }
    pendingUi.value?.let {
        media.value = it.entries
        customerAssets.value = it.assets
        pendingUi.value = null
    }
    // Only one retry counter is incremented, matching the target screen. The counter changes even
    // when the screen value is already the same.
    screen.value = if (cancelAdmission) "welcome" else "preflight"
    if (cancelAdmission) idleHealthRetry.intValue = idleHealthRetry.intValue + 1
    else preflightRetry.intValue = preflightRetry.intValue + 1
}

/**
 * Optional fields are added only when set. Blank loyalty or reward ids and a null tip are left out
 * entirely rather than sent empty.
 */
internal fun checkoutBody(cart: SnapshotStateList<CartLine>, dining: MutableState<String>, tipChoice: MutableState<JSONObject?>, loyaltyContext: MutableState<String>, rewardTier: MutableState<String>, finalQuote: MutableState<JSONObject?>, key: String, includeExpected: Boolean = false) = cartBody(cart, key, dining.value).apply {
    tipChoice.value?.let { put("tip", it) }
    if (loyaltyContext.value.isNotBlank()) put("loyaltyContextId", loyaltyContext.value)
    if (rewardTier.value.isNotBlank()) put("rewardTierId", rewardTier.value)
    // Expected totals are sent only on request and only once a final quote exists. getInt and
    // getString throw if "total" or "currency" is missing, but "feeRevision" is optional.
    if (includeExpected && finalQuote.value != null) {
        put("expectedTotal", finalQuote.value!!.getInt("total"))
        put("expectedCurrency", finalQuote.value!!.getString("currency"))
        if (finalQuote.value!!.has("feeRevision")) put("feeRevision", finalQuote.value!!.getString("feeRevision"))
    }
}

// Navigation is blocked during payment and while a checkout attempt is still pending.
internal fun kioskNavigationLocked(prefs: SharedPreferences, screen: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>) =
    screen.value == "payment" || ((checkoutId.value.isNotBlank() || requestKey.value.isNotBlank()) && screen.value !in setOf("success", "failed"))

/**
 * This clears the session and returns to the attract screen, where the next tap asks the admission
 * gate again.
 */
internal fun kioskStartOverCustomer(confirmStartOver: MutableState<Boolean>, prefs: SharedPreferences, admissionGate: CustomerAdmissionGate, cart: SnapshotStateList<CartLine>, screen: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>, admissionRequested: MutableState<Boolean>, admissionStatus: MutableState<String>, customerEpoch: MutableIntState, phone: MutableState<String>, loyaltyProgram: MutableState<JSONObject?>, loyaltyContext: MutableState<String>, rewards: MutableState<JSONObject?>, rewardTier: MutableState<String>, tipChoice: MutableState<JSONObject?>, finalQuote: MutableState<JSONObject?>, loyaltyOutcome: MutableState<JSONObject?>, checkoutMessage: MutableState<String>, loyaltyBusy: MutableState<Boolean>, enrollmentKey: MutableState<String>, selected: MutableState<JSONObject?>, category: MutableState<String>, quote: MutableState<JSONObject?>, dining: MutableState<String>, orderNumber: MutableState<String>, status: MutableState<String>, error: MutableState<String>, customerSessionActive: MutableState<Boolean>, pendingConfig: MutableState<KioskConfig?>, pendingMenu: MutableState<JSONObject?>, menu: MutableState<JSONObject?>, config: MutableState<KioskConfig>, pendingUi: MutableState<MediaSyncResult?>, media: MutableState<List<MediaEntry>>, customerAssets: MutableState<Map<String, File>>, idleHealthRetry: MutableIntState, preflightRetry: MutableIntState) {
    confirmStartOver.value = false
    clearCustomerSession(prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry, cancelAdmission = true)
}

/**
 * Home does nothing while navigation is locked. Otherwise it either starts over at once or asks
 * for confirmation first.
 */
internal fun goCustomerHome(confirmStartOver: MutableState<Boolean>, prefs: SharedPreferences, admissionGate: CustomerAdmissionGate, cart: SnapshotStateList<CartLine>, screen: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>, admissionRequested: MutableState<Boolean>, admissionStatus: MutableState<String>, customerEpoch: MutableIntState, phone: MutableState<String>, loyaltyProgram: MutableState<JSONObject?>, loyaltyContext: MutableState<String>, rewards: MutableState<JSONObject?>, rewardTier: MutableState<String>, tipChoice: MutableState<JSONObject?>, finalQuote: MutableState<JSONObject?>, loyaltyOutcome: MutableState<JSONObject?>, checkoutMessage: MutableState<String>, loyaltyBusy: MutableState<Boolean>, enrollmentKey: MutableState<String>, selected: MutableState<JSONObject?>, category: MutableState<String>, quote: MutableState<JSONObject?>, dining: MutableState<String>, orderNumber: MutableState<String>, status: MutableState<String>, error: MutableState<String>, customerSessionActive: MutableState<Boolean>, pendingConfig: MutableState<KioskConfig?>, pendingMenu: MutableState<JSONObject?>, menu: MutableState<JSONObject?>, config: MutableState<KioskConfig>, pendingUi: MutableState<MediaSyncResult?>, media: MutableState<List<MediaEntry>>, customerAssets: MutableState<Map<String, File>>, idleHealthRetry: MutableIntState, preflightRetry: MutableIntState) {
    if (kioskNavigationLocked(prefs, screen, checkoutId, requestKey)) return
    // After success, start over without confirmation. There is no input left to lose.
    if (screen.value == "success") { kioskStartOverCustomer(confirmStartOver, prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry); return }
    // Ask for confirmation before discarding a session that already has customer input.
    if (cart.isNotEmpty() || screen.value == "product" || phone.value.isNotBlank() || loyaltyContext.value.isNotBlank() || tipChoice.value != null) {
        confirmStartOver.value = true
    } else {
        kioskStartOverCustomer(confirmStartOver, prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry)
    }
}

/**
 * This drops only the checkout attempt and its persisted copy. The in-memory cart is kept, so the
 * customer can retry from "cart".
 */
internal fun clearRejectedAttempt(prefs: SharedPreferences, checkoutId: MutableState<String>, requestKey: MutableState<String>) {
    checkoutId.value = ""
    requestKey.value = ""
    prefs.edit().remove("checkoutId").remove("requestKey").remove("pendingCart").apply()
}

/**
 * Back does nothing while navigation is locked. Each screen steps to its predecessor and clears
 * only the state that screen introduced.
 */
internal fun goCustomerBack(cartOrigin: MutableState<String>, prefs: SharedPreferences, admissionGate: CustomerAdmissionGate, cart: SnapshotStateList<CartLine>, screen: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>, admissionRequested: MutableState<Boolean>, admissionStatus: MutableState<String>, customerEpoch: MutableIntState, phone: MutableState<String>, loyaltyProgram: MutableState<JSONObject?>, loyaltyContext: MutableState<String>, rewards: MutableState<JSONObject?>, rewardTier: MutableState<String>, tipChoice: MutableState<JSONObject?>, finalQuote: MutableState<JSONObject?>, loyaltyOutcome: MutableState<JSONObject?>, checkoutMessage: MutableState<String>, loyaltyBusy: MutableState<Boolean>, enrollmentKey: MutableState<String>, selected: MutableState<JSONObject?>, category: MutableState<String>, quote: MutableState<JSONObject?>, dining: MutableState<String>, orderNumber: MutableState<String>, status: MutableState<String>, error: MutableState<String>, customerSessionActive: MutableState<Boolean>, pendingConfig: MutableState<KioskConfig?>, pendingMenu: MutableState<JSONObject?>, menu: MutableState<JSONObject?>, config: MutableState<KioskConfig>, pendingUi: MutableState<MediaSyncResult?>, media: MutableState<List<MediaEntry>>, customerAssets: MutableState<Map<String, File>>, idleHealthRetry: MutableIntState, preflightRetry: MutableIntState) {
    if (kioskNavigationLocked(prefs, screen, checkoutId, requestKey)) return
    // Screens not listed here, such as "payment" or "welcome", ignore back.
    when (screen.value) {
        "success", "dining" -> {
            // Back from "dining" or "success" ends the session and returns to "preflight", not to
            // "welcome".
            clearCustomerSession(prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry)
        }
        "categories" -> screen.value = "dining"
        "menu" -> screen.value = "categories"
        "product" -> { selected.value = null; screen.value = "menu" }
        "cart" -> screen.value = cartOrigin.value
        "loyalty" -> {
            // Leaving loyalty drops the phone lookup and any tip, and bumps the epoch so a lookup
            // captured before this no longer matches.
            customerEpoch.intValue = customerEpoch.intValue + 1
            phone.value = ""
            loyaltyContext.value = ""
            rewards.value = null
            rewardTier.value = ""
            tipChoice.value = null
            screen.value = "cart"
        }
        "rewards" -> {
            // Leaving rewards also clears the lookup and bumps the epoch, but keeps the tip
            // choice.
            customerEpoch.intValue = customerEpoch.intValue + 1
            phone.value = ""
            loyaltyContext.value = ""
            rewards.value = null
            rewardTier.value = ""
            screen.value = "loyalty"
        }
        "join" -> {
            // Leaving join keeps the entered phone. Only the busy flag is reset and the epoch
            // bumped.
            customerEpoch.intValue = customerEpoch.intValue + 1
            loyaltyBusy.value = false
            screen.value = "loyalty"
        }
        "tip" -> {
            // The reward tier is cleared so it can be chosen again on the way back.
            rewardTier.value = ""
            // The target depends on the session state. With a loyalty context, go to "rewards".
            // Else, if the program reports available, go to "loyalty". Otherwise go to "cart".
            screen.value = if (loyaltyContext.value.isNotBlank()) "rewards" else if (loyaltyProgram.value?.optBoolean("available") == true) "loyalty" else "cart"
        }
        "review" -> { finalQuote.value = null; screen.value = "tip" }
        "failed" -> { clearRejectedAttempt(prefs, checkoutId, requestKey); screen.value = "cart" }
    }
}
