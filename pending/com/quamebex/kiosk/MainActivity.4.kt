package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.UUID
import org.json.JSONObject

private fun getLoyaltyBusy(loyaltyBusy: MutableState<Boolean>) = loyaltyBusy.value
private fun setLoyaltyBusy(loyaltyBusy: MutableState<Boolean>, value: Boolean) { loyaltyBusy.value = value }

private fun getEnrollmentKey(enrollmentKey: MutableState<String>): String = enrollmentKey.value
private fun setEnrollmentKey(enrollmentKey: MutableState<String>, value: String) { enrollmentKey.value = value }

private fun getCustomerEpoch(customerEpoch: MutableIntState): Int = customerEpoch.intValue
private fun setCustomerEpoch(customerEpoch: MutableIntState, value: Int) { customerEpoch.intValue = value }

// Resets all customer state and applies config, menu and media updates that were held back during the session.
private fun clearCustomerSession(
    cart: SnapshotStateList<CartLine>,
    prefs: SharedPreferences,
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
    checkoutId: MutableState<String>,
    requestKey: MutableState<String>,
    customerSessionActive: MutableState<Boolean>,
    pendingConfig: MutableState<KioskConfig?>,
    config: MutableState<KioskConfig>,
    pendingMenu: MutableState<JSONObject?>,
    menu: MutableState<JSONObject>,
    pendingUi: MutableState<MediaSyncResult?>,
    media: MutableState<List<MediaEntry>>,
    customerAssets: MutableState<Map<String, File>>,
    screen: MutableState<String>,
    idleHealthRetry: MutableIntState,
    preflightRetry: MutableIntState,
    toIdle: Boolean = false,
) {
    // The epoch is bumped before anything else is cleared, so any value captured from it earlier
    // no longer matches once this call returns.
    setCustomerEpoch(customerEpoch, getCustomerEpoch(customerEpoch) + 1)
    setPhone(phone, "")
    setLoyaltyProgram(loyaltyProgram, null)
    setLoyaltyContext(loyaltyContext, "")
    setRewards(rewards, null)
    setRewardTier(rewardTier, "")
    setTipChoice(tipChoice, null)
    setFinalQuote(finalQuote, null)
    setLoyaltyOutcome(loyaltyOutcome, null)
    setCheckoutMessage(checkoutMessage, "")
    setLoyaltyBusy(loyaltyBusy, false)
    // Each new session gets a fresh random enrollment key, so a key from the previous customer is
    // never reused.
    val nextEnrollmentKey = UUID.randomUUID().toString()
    setEnrollmentKey(enrollmentKey, nextEnrollmentKey)
    cart.clear()
    setSelected(selected, null)
    setCategory(category, "")
    setQuote(quote, null)
    setDining(dining, "")
    setOrderNumber(orderNumber, "")
    setStatus(status, "")
    setError(error, "")
    setCheckoutId(checkoutId, "")
    setRequestKey(requestKey, "")
    setCustomerSessionActive(customerSessionActive, false)
    // These are the same three keys that clearRejectedAttempt removes. apply() writes them
    // asynchronously, but the in-memory state above is already cleared.
    prefs.edit().remove("checkoutId").remove("requestKey").remove("pendingCart").apply()
    // Held-back config, menu and media are applied only here, after all customer state is cleared,
    // so they never change under an active customer. Each pending slot is emptied once it has been
    // applied.
    pendingConfig.value?.let {
        setConfig(config, it)
        setPendingConfig(pendingConfig, null)
    }
    pendingMenu.value?.let {
        setMenu(menu, it)
        setPendingMenu(pendingMenu, null)
    }
    getPendingUi(pendingUi)?.let {
        setMedia(media, it.entries)
        setCustomerAssets(customerAssets, it.assets)
        setPendingUi(pendingUi, null)
    }
    // Only one retry counter is incremented, matching the target screen. The counter changes even
    // when the screen value is already the same.
    setScreen(screen, if (toIdle) "welcome" else "preflight")
    if (toIdle) setIdleHealthRetry(idleHealthRetry, getIdleHealthRetry(idleHealthRetry) + 1)
    else setPreflightRetry(preflightRetry, getPreflightRetry(preflightRetry) + 1)
}

/**
 * Optional fields are added only when set. Blank loyalty or reward ids and a null tip are left out
 * entirely rather than sent empty.
 */
private fun checkoutBody(cart: SnapshotStateList<CartLine>, dining: MutableState<String>, tipChoice: MutableState<JSONObject?>, loyaltyContext: MutableState<String>, rewardTier: MutableState<String>, finalQuote: MutableState<JSONObject?>, key: String, includeExpected: Boolean = false) = cartBody(cart, key, getDining(dining)).apply {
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
private fun navigationLocked(screen: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>) =
    getScreen(screen) == "payment" || ((getCheckoutId(checkoutId).isNotBlank() || getRequestKey(requestKey).isNotBlank()) && getScreen(screen) !in setOf("success", "failed"))

/**
 * This clears the session first, then reopens it only if customer entry is permitted. If it is not
 * permitted, the kiosk stays on "preflight" with the session inactive, because
 * clearCustomerSession defaults toIdle to false.
 */
private fun startOverCustomer(deployment: JSONObject, confirmStartOver: MutableState<Boolean>, cart: SnapshotStateList<CartLine>, prefs: SharedPreferences, customerEpoch: MutableIntState, phone: MutableState<String>, loyaltyProgram: MutableState<JSONObject?>, loyaltyContext: MutableState<String>, rewards: MutableState<JSONObject?>, rewardTier: MutableState<String>, tipChoice: MutableState<JSONObject?>, finalQuote: MutableState<JSONObject?>, loyaltyOutcome: MutableState<JSONObject?>, checkoutMessage: MutableState<String>, loyaltyBusy: MutableState<Boolean>, enrollmentKey: MutableState<String>, selected: MutableState<JSONObject?>, category: MutableState<String>, quote: MutableState<JSONObject?>, dining: MutableState<String>, orderNumber: MutableState<String>, status: MutableState<String>, error: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>, customerSessionActive: MutableState<Boolean>, pendingConfig: MutableState<KioskConfig?>, config: MutableState<KioskConfig>, pendingMenu: MutableState<JSONObject?>, menu: MutableState<JSONObject>, pendingUi: MutableState<MediaSyncResult?>, media: MutableState<List<MediaEntry>>, customerAssets: MutableState<Map<String, File>>, screen: MutableState<String>, idleHealthRetry: MutableIntState, preflightRetry: MutableIntState, lastActivity: MutableLongState) {
    setConfirmStartOver(confirmStartOver, false)
    clearCustomerSession(cart, prefs, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, checkoutId, requestKey, customerSessionActive, pendingConfig, config, pendingMenu, menu, pendingUi, media, customerAssets, screen, idleHealthRetry, preflightRetry)
    // optString gives "" for a missing state and optBoolean gives false for a missing testArmed.
    if (!customerEntryPermitted(deployment.optString("state"), deployment.optBoolean("testArmed"))) return
    setCustomerSessionActive(customerSessionActive, true)
    // The activity time is reset together with the new session, so idle timing counts from this
    // start and not from the previous customer.
    setLastActivity(lastActivity, System.currentTimeMillis())
    setScreen(screen, "dining")
}

/**
 * Home does nothing while navigation is locked. Otherwise it either starts over at once or asks
 * for confirmation first.
 */
private fun goCustomerHome(cart: SnapshotStateList<CartLine>, screen: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>, phone: MutableState<String>, loyaltyContext: MutableState<String>, tipChoice: MutableState<JSONObject?>, confirmStartOver: MutableState<Boolean>, deployment: JSONObject, prefs: SharedPreferences, customerEpoch: MutableIntState, loyaltyProgram: MutableState<JSONObject?>, rewards: MutableState<JSONObject?>, rewardTier: MutableState<String>, finalQuote: MutableState<JSONObject?>, loyaltyOutcome: MutableState<JSONObject?>, checkoutMessage: MutableState<String>, loyaltyBusy: MutableState<Boolean>, enrollmentKey: MutableState<String>, selected: MutableState<JSONObject?>, category: MutableState<String>, quote: MutableState<JSONObject?>, dining: MutableState<String>, orderNumber: MutableState<String>, status: MutableState<String>, error: MutableState<String>, customerSessionActive: MutableState<Boolean>, pendingConfig: MutableState<KioskConfig?>, config: MutableState<KioskConfig>, pendingMenu: MutableState<JSONObject?>, menu: MutableState<JSONObject>, pendingUi: MutableState<MediaSyncResult?>, media: MutableState<List<MediaEntry>>, customerAssets: MutableState<Map<String, File>>, idleHealthRetry: MutableIntState, preflightRetry: MutableIntState, lastActivity: MutableLongState) {
    if (navigationLocked(screen, checkoutId, requestKey)) return
    // After success, start over without confirmation. There is no input left to lose.
    if (getScreen(screen) == "success") { startOverCustomer(deployment, confirmStartOver, cart, prefs, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, checkoutId, requestKey, customerSessionActive, pendingConfig, config, pendingMenu, menu, pendingUi, media, customerAssets, screen, idleHealthRetry, preflightRetry, lastActivity); return }
    // Ask for confirmation before discarding a session that already has customer input.
    if (cart.isNotEmpty() || getScreen(screen) == "product" || getPhone(phone).isNotBlank() || getLoyaltyContext(loyaltyContext).isNotBlank() || tipChoice.value != null) {
        setConfirmStartOver(confirmStartOver, true)
    } else {
        startOverCustomer(deployment, confirmStartOver, cart, prefs, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, checkoutId, requestKey, customerSessionActive, pendingConfig, config, pendingMenu, menu, pendingUi, media, customerAssets, screen, idleHealthRetry, preflightRetry, lastActivity)
    }
}

/**
 * This drops only the checkout attempt and its persisted copy. The in-memory cart is kept, so the
 * customer can retry from "cart".
 */
private fun clearRejectedAttempt(prefs: SharedPreferences, checkoutId: MutableState<String>, requestKey: MutableState<String>) {
    setCheckoutId(checkoutId, "")
    setRequestKey(requestKey, "")
    prefs.edit().remove("checkoutId").remove("requestKey").remove("pendingCart").apply()
}

/**
 * Back does nothing while navigation is locked. Each screen steps to its predecessor and clears
 * only the state that screen introduced.
 */
private fun goCustomerBack(prefs: SharedPreferences, screen: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>, cart: SnapshotStateList<CartLine>, customerEpoch: MutableIntState, phone: MutableState<String>, loyaltyProgram: MutableState<JSONObject?>, loyaltyContext: MutableState<String>, rewards: MutableState<JSONObject?>, rewardTier: MutableState<String>, tipChoice: MutableState<JSONObject?>, finalQuote: MutableState<JSONObject?>, loyaltyOutcome: MutableState<JSONObject?>, checkoutMessage: MutableState<String>, loyaltyBusy: MutableState<Boolean>, enrollmentKey: MutableState<String>, selected: MutableState<JSONObject?>, category: MutableState<String>, quote: MutableState<JSONObject?>, dining: MutableState<String>, orderNumber: MutableState<String>, status: MutableState<String>, error: MutableState<String>, customerSessionActive: MutableState<Boolean>, pendingConfig: MutableState<KioskConfig?>, config: MutableState<KioskConfig>, pendingMenu: MutableState<JSONObject?>, menu: MutableState<JSONObject>, pendingUi: MutableState<MediaSyncResult?>, media: MutableState<List<MediaEntry>>, customerAssets: MutableState<Map<String, File>>, idleHealthRetry: MutableIntState, preflightRetry: MutableIntState, cartOrigin: MutableState<String>) {
    if (navigationLocked(screen, checkoutId, requestKey)) return
    // Screens not listed here, such as "payment" or "welcome", ignore back.
    when (getScreen(screen)) {
        "success", "dining" -> {
            // Back from "dining" or "success" ends the session and returns to "preflight", not to
            // "welcome".
            clearCustomerSession(cart, prefs, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, enrollmentKey, selected, category, quote, dining, orderNumber, status, error, checkoutId, requestKey, customerSessionActive, pendingConfig, config, pendingMenu, menu, pendingUi, media, customerAssets, screen, idleHealthRetry, preflightRetry)
        }
        "categories" -> setScreen(screen, "dining")
        "menu" -> setScreen(screen, "categories")
        "product" -> { setSelected(selected, null); setScreen(screen, "menu") }
        "cart" -> setScreen(screen, getCartOrigin(cartOrigin))
        "loyalty" -> {
            // Leaving loyalty drops the phone lookup and any tip, and bumps the epoch so a lookup
            // captured before this no longer matches.
            setCustomerEpoch(customerEpoch, getCustomerEpoch(customerEpoch) + 1)
            setPhone(phone, "")
            setLoyaltyContext(loyaltyContext, "")
            setRewards(rewards, null)
            setRewardTier(rewardTier, "")
            setTipChoice(tipChoice, null)
            setScreen(screen, "cart")
        }
        "rewards" -> {
            // Leaving rewards also clears the lookup and bumps the epoch, but keeps the tip
            // choice.
            setCustomerEpoch(customerEpoch, getCustomerEpoch(customerEpoch) + 1)
            setPhone(phone, "")
            setLoyaltyContext(loyaltyContext, "")
            setRewards(rewards, null)
            setRewardTier(rewardTier, "")
            setScreen(screen, "loyalty")
        }
        "join" -> {
            // Leaving join keeps the entered phone. Only the busy flag is reset and the epoch
            // bumped.
            setCustomerEpoch(customerEpoch, getCustomerEpoch(customerEpoch) + 1)
            setLoyaltyBusy(loyaltyBusy, false)
            setScreen(screen, "loyalty")
        }
        "tip" -> {
            // The reward tier is cleared so it can be chosen again on the way back.
            setRewardTier(rewardTier, "")
            // The target depends on the session state. With a loyalty context, go to "rewards".
            // Else, if the program reports available, go to "loyalty". Otherwise go to "cart".
            setScreen(screen, if (getLoyaltyContext(loyaltyContext).isNotBlank()) "rewards" else if (loyaltyProgram.value?.optBoolean("available") == true) "loyalty" else "cart")
        }
        "review" -> { setFinalQuote(finalQuote, null); setScreen(screen, "tip") }
        "failed" -> { clearRejectedAttempt(prefs, checkoutId, requestKey); setScreen(screen, "cart") }
    }
}
