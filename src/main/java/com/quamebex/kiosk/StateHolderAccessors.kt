/*
 * Pairs Compose state holders with plain top-level functions: each getter returns the holder's
 * current value and each setter replaces it, with no checking, copying or other side effect. The
 * holder is passed in on every call, so these functions keep no state of their own; the caller
 * owns the MutableState, MutableLongState and MutableIntState objects and decides how long they
 * live. A read made during composition subscribes the reading scope, and a later write marks that
 * scope for recomposition. Changes therefore reach the UI only when they go through a setter or a
 * direct value assignment, not through in-place mutation. Functions marked private are visible
 * only inside this file.
 */
package com.quamebex.kiosk

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.bribetec.kiosk.KioskConfig
import com.bribetec.kiosk.MediaSyncResult
import java.io.File
import org.json.JSONObject

// Read and write helpers that the screen uses for its delegated state holders.

private fun setToken(token: MutableState<String>, s: String) {
    // The string is stored exactly as passed, blank or not, with no trimming or format check.
    token.value = s
}

/**
 * Returns the value at the moment of the call, so a caller outside composition that reads once
 * will not see later writes unless it reads again.
 */
fun getBase(base: MutableState<String>): String {
    return base.value
}

/**
 * Writing a new string schedules recomposition for every composable that read this holder during
 * composition.
 */
fun setBase(base: MutableState<String>, s: String) {
    base.value = s
}

fun getToken(token: MutableState<String>): String {
    return token.value
}

fun getPairingId(pairingId: MutableState<String>): String {
    return pairingId.value
}

/**
 * Pairing values are stored in separate holders, and setting one never changes the others, so a
 * caller that needs them to stay consistent must set each one.
 */
fun setPairingId(pairingId: MutableState<String>, s: String) {
    pairingId.value = s
}

fun getPairingCode(pairingCode: MutableState<String>): String {
    return pairingCode.value
}

fun setPairingCode(pairingCode: MutableState<String>, s: String) {
    pairingCode.value = s
}

fun getPairingSecret(pairingSecret: MutableState<String>): String {
    return pairingSecret.value
}

fun setPairingSecret(pairingSecret: MutableState<String>, s: String) {
    pairingSecret.value = s
}

private fun getPin(pin: MutableState<String>): String {
    return pin.value
}

fun setPin(pin: MutableState<String>, s: String) {
    pin.value = s
}

/**
 * Reading this flag inside a composable ties that composable to it, so a later setAdmin call
 * recomposes it.
 */
fun getAdmin(admin: MutableState<Boolean>): Boolean {
    return admin.value
}

fun setAdmin(admin: MutableState<Boolean>, z: Boolean) {
    admin.value = z
}

fun getScreen(screen: MutableState<String>): String {
    return screen.value
}

fun setScreen(screen: MutableState<String>, s: String) {
    screen.value = s
}

fun getChangePin(changePin: MutableState<Boolean>): Boolean {
    return changePin.value
}

fun setChangePin(changePin: MutableState<Boolean>, z: Boolean) {
    changePin.value = z
}

fun getPinStatus(pinStatus: MutableState<String>): String {
    return pinStatus.value
}

fun setPinStatus(pinStatus: MutableState<String>, s: String) {
    pinStatus.value = s
}

fun getNewPin(newPin: MutableState<String>): String {
    return newPin.value
}

fun setNewPin(newPin: MutableState<String>, s: String) {
    newPin.value = s
}

/**
 * Returns the JSONObject reference the holder keeps, not a copy, so editing the result changes the
 * shared object without any state write, and readers are not told to recompose.
 */
fun getMenu(menu: MutableState<JSONObject>): JSONObject {
    return menu.value
}

/**
 * To publish a changed menu, assign a new JSONObject: reassigning the same instance after editing
 * it may not count as a change, depending on the holder's equality policy.
 */
private fun setMenu(menu: MutableState<JSONObject>, json: JSONObject) {
    menu.value = json
}

fun getSelected(selected: MutableState<JSONObject>): JSONObject {
    return selected.value
}

/**
 * Same rule as the menu: the selection is a shared JSONObject, so replace it rather than edit it
 * in place when readers must update.
 */
fun setSelected(selected: MutableState<JSONObject>, json: JSONObject) {
    selected.value = json
}

fun getCategory(category: MutableState<String>): String {
    return category.value
}

fun setCategory(category: MutableState<String>, s: String) {
    category.value = s
}

private fun getCartOrigin(cartOrigin: MutableState<String>): String {
    return cartOrigin.value
}

fun setCartOrigin(cartOrigin: MutableState<String>, s: String) {
    cartOrigin.value = s
}

fun getPendingMenu(pendingMenu: MutableState<JSONObject>): JSONObject {
    return pendingMenu.value
}

private fun setPendingMenu(pendingMenu: MutableState<JSONObject>, json: JSONObject) {
    pendingMenu.value = json
}

fun getCheckoutId(checkoutId: MutableState<String>): String {
    return checkoutId.value
}

/**
 * The id is stored verbatim; nothing here checks its format or whether it is unique.
 */
fun setCheckoutId(checkoutId: MutableState<String>, s: String) {
    checkoutId.value = s
}

fun getRequestKey(requestKey: MutableState<String>): String {
    return requestKey.value
}

/**
 * Like the checkout id, the key is taken as given, and its lifetime is decided by whoever calls
 * this setter.
 */
fun setRequestKey(requestKey: MutableState<String>, s: String) {
    requestKey.value = s
}

fun getDeviceId(deviceId: MutableState<String>): String {
    return deviceId.value
}

private fun setDeviceId(deviceId: MutableState<String>, s: String) {
    deviceId.value = s
}

fun getOrderPrefix(orderPrefix: MutableState<String>): String {
    return orderPrefix.value
}

fun setOrderPrefix(orderPrefix: MutableState<String>, s: String) {
    orderPrefix.value = s
}

fun getDeviceSettingsBusy(deviceSettingsBusy: MutableState<Boolean>): Boolean {
    return deviceSettingsBusy.value
}

fun setDeviceSettingsBusy(deviceSettingsBusy: MutableState<Boolean>, z: Boolean) {
    deviceSettingsBusy.value = z
}

fun getDeviceSettingsStatus(deviceSettingsStatus: MutableState<String>): String {
    return deviceSettingsStatus.value
}

fun setDeviceSettingsStatus(deviceSettingsStatus: MutableState<String>, s: String) {
    deviceSettingsStatus.value = s
}

fun getStatus(status: MutableState<String>): String {
    return status.value
}

fun setStatus(status: MutableState<String>, s: String) {
    status.value = s
}

fun getError(error: MutableState<String>): String {
    return error.value
}

fun setError(error: MutableState<String>, s: String) {
    error.value = s
}

fun getDeviceName(deviceName: MutableState<String>): String {
    return deviceName.value
}

fun setDeviceName(deviceName: MutableState<String>, s: String) {
    deviceName.value = s
}

fun getConfig(config: MutableState<KioskConfig>): KioskConfig {
    return config.value
}

/**
 * Only the reference is stored; whether a KioskConfig can change after it is set depends on that
 * type, not on this function.
 */
fun setConfig(config: MutableState<KioskConfig>, value: KioskConfig) {
    config.value = value
}

fun getPendingConfig(pendingConfig: MutableState<KioskConfig>): KioskConfig {
    return pendingConfig.value
}

/**
 * The pending holder is independent of the config holder, so setting one leaves the other as it
 * was.
 */
fun setPendingConfig(pendingConfig: MutableState<KioskConfig>, value: KioskConfig) {
    pendingConfig.value = value
}

private fun getCustomerSessionActive(customerSessionActive: MutableState<Boolean>): Boolean {
    return customerSessionActive.value
}

fun setCustomerSessionActive(customerSessionActive: MutableState<Boolean>, z: Boolean) {
    customerSessionActive.value = z
}

fun getAppearanceHex(appearanceHex: MutableState<String>): String {
    return appearanceHex.value
}

fun setAppearanceHex(appearanceHex: MutableState<String>, s: String) {
    appearanceHex.value = s
}

fun getAppearanceStatus(appearanceStatus: MutableState<String>): String {
    return appearanceStatus.value
}

private fun setAppearanceStatus(appearanceStatus: MutableState<String>, s: String) {
    appearanceStatus.value = s
}

fun getAppearanceBusy(appearanceBusy: MutableState<Boolean>): Boolean {
    return appearanceBusy.value
}

private fun setAppearanceBusy(appearanceBusy: MutableState<Boolean>, z: Boolean) {
    appearanceBusy.value = z
}

fun getMaintenanceAction(maintenanceAction: MutableState<String>): String {
    return maintenanceAction.value
}

fun setMaintenanceAction(maintenanceAction: MutableState<String>, s: String) {
    maintenanceAction.value = s
}

fun getConfirmStartOver(confirmStartOver: MutableState<Boolean>): Boolean {
    return confirmStartOver.value
}

fun setConfirmStartOver(confirmStartOver: MutableState<Boolean>, z: Boolean) {
    confirmStartOver.value = z
}

/**
 * Returns the list object that was last assigned. Its declared type is read-only, but readers
 * update only when a whole new list is set through setMedia.
 */
fun getMedia(media: MutableState<List<MediaEntry>>): List<MediaEntry> {
    return media.value
}

fun setMedia(media: MutableState<List<MediaEntry>>, list: List<MediaEntry>) {
    media.value = list
}

private fun getCustomerAssets(customerAssets: MutableState<Map<String, File>>): Map<String, File> {
    return customerAssets.value
}

/**
 * Assigning the map records File references only; it neither checks that the files exist nor reads
 * them.
 */
fun setCustomerAssets(customerAssets: MutableState<Map<String, File>>, map: Map<String, File>) {
    customerAssets.value = map
}

/**
 * Null is a legal stored value here, so callers must handle a null result.
 */
fun getPendingUi(pendingUi: MutableState<MediaSyncResult?>): MediaSyncResult? {
    return pendingUi.value
}

/**
 * Passing null clears the held result, and readers see null on their next read.
 */
fun setPendingUi(pendingUi: MutableState<MediaSyncResult?>, result: MediaSyncResult?) {
    pendingUi.value = result
}

fun getSyncStatus(syncStatus: MutableState<String>): String {
    return syncStatus.value
}

fun setSyncStatus(syncStatus: MutableState<String>, s: String) {
    syncStatus.value = s
}

fun getSyncBusy(syncBusy: MutableState<Boolean>): Boolean {
    return syncBusy.value
}

private fun setSyncBusy(syncBusy: MutableState<Boolean>, z: Boolean) {
    syncBusy.value = z
}

private fun getStartupLoading(startupLoading: MutableState<Boolean>): Boolean {
    return startupLoading.value
}

private fun setStartupLoading(startupLoading: MutableState<Boolean>, z: Boolean) {
    startupLoading.value = z
}

fun getStartup(startup: MutableState<StartupReadiness>): StartupReadiness {
    return startup.value
}

fun setStartup(startup: MutableState<StartupReadiness>, readiness: StartupReadiness) {
    startup.value = readiness
}

/**
 * longValue holds a primitive long, which avoids boxing on each read and write; nothing here fixes
 * the unit of the stored number.
 */
fun getHealthCheckedAt(healthCheckedAt: MutableLongState): Long {
    return healthCheckedAt.longValue
}

private fun setHealthCheckedAt(healthCheckedAt: MutableLongState, l: Long) {
    healthCheckedAt.longValue = l
}

/**
 * intValue is the primitive counterpart for Int holders and follows the same read and write rules
 * as the object holders.
 */
private fun getIdleHealthRetry(idleHealthRetry: MutableIntState): Int {
    return idleHealthRetry.intValue
}

private fun setIdleHealthRetry(idleHealthRetry: MutableIntState, i: Int) {
    idleHealthRetry.intValue = i
}

fun getRuntimeMigrating(runtimeMigrating: MutableState<Boolean>): Boolean {
    return runtimeMigrating.value
}

private fun setRuntimeMigrating(runtimeMigrating: MutableState<Boolean>, z: Boolean) {
    runtimeMigrating.value = z
}

fun getRuntimeStatus(runtimeStatus: MutableState<String>): String {
    return runtimeStatus.value
}

private fun setRuntimeStatus(runtimeStatus: MutableState<String>, s: String) {
    runtimeStatus.value = s
}

/**
 * The counter is returned as stored. No increment, cap or reset happens in these helpers, so any
 * retry limit must be enforced by the caller.
 */
fun getPreflightRetry(preflightRetry: MutableIntState): Int {
    return preflightRetry.intValue
}

/**
 * The new count replaces the old one outright; to add one, a caller reads with getPreflightRetry
 * and writes the sum back.
 */
fun setPreflightRetry(preflightRetry: MutableIntState, i: Int) {
    preflightRetry.intValue = i
}

fun getOrderNumber(orderNumber: MutableState<String>): String {
    return orderNumber.value
}

private fun setOrderNumber(orderNumber: MutableState<String>, s: String) {
    orderNumber.value = s
}

fun getPreviewFinished(previewFinished: MutableState<Boolean>): Boolean {
    return previewFinished.value
}

private fun setPreviewFinished(previewFinished: MutableState<Boolean>, z: Boolean) {
    previewFinished.value = z
}

fun getQuoteRetry(quoteRetry: MutableIntState): Int {
    return quoteRetry.intValue
}

/**
 * Like the preflight counter, this setter accepts any Int, including negative values, without
 * checking.
 */
fun setQuoteRetry(quoteRetry: MutableIntState, i: Int) {
    quoteRetry.intValue = i
}

fun getReviewRetry(reviewRetry: MutableIntState): Int {
    return reviewRetry.intValue
}

/**
 * The review counter is a separate holder, so resetting the quote counter leaves it unchanged.
 */
fun setReviewRetry(reviewRetry: MutableIntState, i: Int) {
    reviewRetry.intValue = i
}

fun getQuote(quote: MutableState<JSONObject>): JSONObject {
    return quote.value
}

/**
 * Like the menu, the quote is a shared JSONObject, so assign a new object to notify readers.
 */
fun setQuote(quote: MutableState<JSONObject>, json: JSONObject) {
    quote.value = json
}

fun getDining(dining: MutableState<String>): String {
    return dining.value
}

fun setDining(dining: MutableState<String>, s: String) {
    dining.value = s
}

private fun getLastActivity(lastActivity: MutableLongState): Long {
    return lastActivity.longValue
}

/**
 * The caller supplies the timestamp; nothing here reads a clock, so the caller also decides its
 * source and unit.
 */
fun setLastActivity(lastActivity: MutableLongState, l: Long) {
    lastActivity.longValue = l
}

fun getPhone(phone: MutableState<String>): String {
    return phone.value
}

fun setPhone(phone: MutableState<String>, s: String) {
    phone.value = s
}

fun getLoyaltyProgram(loyaltyProgram: MutableState<JSONObject>): JSONObject {
    return loyaltyProgram.value
}

/**
 * The loyalty program is held as a raw JSONObject; no field is checked on assignment.
 */
fun setLoyaltyProgram(loyaltyProgram: MutableState<JSONObject>, json: JSONObject) {
    loyaltyProgram.value = json
}

private fun getLoyaltyContext(loyaltyContext: MutableState<String>): String {
    return loyaltyContext.value
}

fun setLoyaltyContext(loyaltyContext: MutableState<String>, s: String) {
    loyaltyContext.value = s
}

fun getRewards(rewards: MutableState<JSONObject>): JSONObject {
    return rewards.value
}

/**
 * Rewards get the same treatment: the reference is stored, and in-place edits stay invisible to
 * state readers.
 */
fun setRewards(rewards: MutableState<JSONObject>, json: JSONObject) {
    rewards.value = json
}

private fun getRewardTier(rewardTier: MutableState<String>): String {
    return rewardTier.value
}

fun setRewardTier(rewardTier: MutableState<String>, s: String) {
    rewardTier.value = s
}

private fun getTipChoice(tipChoice: MutableState<JSONObject>): JSONObject {
    return tipChoice.value
}

fun setTipChoice(tipChoice: MutableState<JSONObject>, json: JSONObject) {
    tipChoice.value = json
}

fun getFinalQuote(finalQuote: MutableState<JSONObject>): JSONObject {
    return finalQuote.value
}

/**
 * The final quote lives in its own holder, apart from the quote holder, so writing one never
 * updates the other.
 */
fun setFinalQuote(finalQuote: MutableState<JSONObject>, json: JSONObject) {
    finalQuote.value = json
}

fun getLoyaltyOutcome(loyaltyOutcome: MutableState<JSONObject>): JSONObject {
    return loyaltyOutcome.value
}

private fun setLoyaltyOutcome(loyaltyOutcome: MutableState<JSONObject>, json: JSONObject) {
    loyaltyOutcome.value = json
}

fun getCheckoutMessage(checkoutMessage: MutableState<String>): String {
    return checkoutMessage.value
}

/**
 * As with the other string holders, any text is accepted, and readers update on the next
 * recomposition.
 */
fun setCheckoutMessage(checkoutMessage: MutableState<String>, s: String) {
    checkoutMessage.value = s
}
