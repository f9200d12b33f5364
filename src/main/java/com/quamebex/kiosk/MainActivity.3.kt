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
    // The local copy only duplicates the reference to the holder, so writing value here still
    // changes the holder the caller passed in. Every reader of that holder then sees the new
    // token.
    var token = token
    token.value = s
}

/**
 * Each get/set pair below reads or writes the value of the holder it is given and keeps no state
 * of its own. Two calls made with the same holder therefore always see the same value, and a set
 * is seen by every get that follows it.
 */
fun getBase(base: MutableState<String>): String {
    var base = base
    return base.value
}

fun setBase(base: MutableState<String>, s: String) {
    var base = base
    base.value = s
}

fun getToken(token: MutableState<String>): String {
    var token = token
    return token.value
}

fun getPairingId(pairingId: MutableState<String>): String {
    var pairingId = pairingId
    return pairingId.value
}

fun setPairingId(pairingId: MutableState<String>, s: String) {
    var pairingId = pairingId
    pairingId.value = s
}

fun getPairingCode(pairingCode: MutableState<String>): String {
    var pairingCode = pairingCode
    return pairingCode.value
}

fun setPairingCode(pairingCode: MutableState<String>, s: String) {
    var pairingCode = pairingCode
    pairingCode.value = s
}

fun getPairingSecret(pairingSecret: MutableState<String>): String {
    var pairingSecret = pairingSecret
    return pairingSecret.value
}

fun setPairingSecret(pairingSecret: MutableState<String>, s: String) {
    var pairingSecret = pairingSecret
    pairingSecret.value = s
}

private fun getPin(pin: MutableState<String>): String {
    var pin = pin
    return pin.value
}

fun setPin(pin: MutableState<String>, s: String) {
    var pin = pin
    pin.value = s
}

fun getAdmin(admin: MutableState<Boolean>): Boolean {
    var admin = admin
    return admin.value
}

fun setAdmin(admin: MutableState<Boolean>, z: Boolean) {
    var admin = admin
    admin.value = z
}

fun getScreen(screen: MutableState<String>): String {
    var screen = screen
    return screen.value
}

fun setScreen(screen: MutableState<String>, s: String) {
    var screen = screen
    screen.value = s
}

fun getChangePin(changePin: MutableState<Boolean>): Boolean {
    var changePin = changePin
    return changePin.value
}

fun setChangePin(changePin: MutableState<Boolean>, z: Boolean) {
    var changePin = changePin
    changePin.value = z
}

fun getPinStatus(pinStatus: MutableState<String>): String {
    var pinStatus = pinStatus
    return pinStatus.value
}

fun setPinStatus(pinStatus: MutableState<String>, s: String) {
    var pinStatus = pinStatus
    pinStatus.value = s
}

fun getNewPin(newPin: MutableState<String>): String {
    var newPin = newPin
    return newPin.value
}

fun setNewPin(newPin: MutableState<String>, s: String) {
    var newPin = newPin
    newPin.value = s
}

/**
 * The JSONObject returned is the instance the holder keeps, not a copy. Editing its keys in place
 * does not go through setMenu, so it is not a write to the holder.
 */
fun getMenu(menu: MutableState<JSONObject>): JSONObject {
    var menu = menu
    return menu.value
}

private fun setMenu(menu: MutableState<JSONObject>, json: JSONObject) {
    var menu = menu
    menu.value = json
}

fun getSelected(selected: MutableState<JSONObject>): JSONObject {
    var selected = selected
    return selected.value
}

/**
 * The given JSONObject is kept by reference. If the caller edits that object afterwards,
 * getSelected returns the edited object without any new assignment.
 */
fun setSelected(selected: MutableState<JSONObject>, json: JSONObject) {
    var selected = selected
    selected.value = json
}

fun getCategory(category: MutableState<String>): String {
    var category = category
    return category.value
}

fun setCategory(category: MutableState<String>, s: String) {
    var category = category
    category.value = s
}

private fun getCartOrigin(cartOrigin: MutableState<String>): String {
    var cartOrigin = cartOrigin
    return cartOrigin.value
}

fun setCartOrigin(cartOrigin: MutableState<String>, s: String) {
    var cartOrigin = cartOrigin
    cartOrigin.value = s
}

fun getPendingMenu(pendingMenu: MutableState<JSONObject>): JSONObject {
    var pendingMenu = pendingMenu
    return pendingMenu.value
}

private fun setPendingMenu(pendingMenu: MutableState<JSONObject>, json: JSONObject) {
    var pendingMenu = pendingMenu
    pendingMenu.value = json
}

fun getCheckoutId(checkoutId: MutableState<String>): String {
    var checkoutId = checkoutId
    return checkoutId.value
}

fun setCheckoutId(checkoutId: MutableState<String>, s: String) {
    var checkoutId = checkoutId
    checkoutId.value = s
}

fun getRequestKey(requestKey: MutableState<String>): String {
    var requestKey = requestKey
    return requestKey.value
}

fun setRequestKey(requestKey: MutableState<String>, s: String) {
    var requestKey = requestKey
    requestKey.value = s
}

fun getDeviceId(deviceId: MutableState<String>): String {
    var deviceId = deviceId
    return deviceId.value
}

private fun setDeviceId(deviceId: MutableState<String>, s: String) {
    var deviceId = deviceId
    deviceId.value = s
}

fun getOrderPrefix(orderPrefix: MutableState<String>): String {
    var orderPrefix = orderPrefix
    return orderPrefix.value
}

fun setOrderPrefix(orderPrefix: MutableState<String>, s: String) {
    var orderPrefix = orderPrefix
    orderPrefix.value = s
}

fun getDeviceSettingsBusy(deviceSettingsBusy: MutableState<Boolean>): Boolean {
    var deviceSettingsBusy = deviceSettingsBusy
    return deviceSettingsBusy.value
}

fun setDeviceSettingsBusy(deviceSettingsBusy: MutableState<Boolean>, z: Boolean) {
    var deviceSettingsBusy = deviceSettingsBusy
    deviceSettingsBusy.value = z
}

fun getDeviceSettingsStatus(deviceSettingsStatus: MutableState<String>): String {
    var deviceSettingsStatus = deviceSettingsStatus
    return deviceSettingsStatus.value
}

fun setDeviceSettingsStatus(deviceSettingsStatus: MutableState<String>, s: String) {
    var deviceSettingsStatus = deviceSettingsStatus
    deviceSettingsStatus.value = s
}

fun getStatus(status: MutableState<String>): String {
    var status = status
    return status.value
}

fun setStatus(status: MutableState<String>, s: String) {
    var status = status
    status.value = s
}

fun getError(error: MutableState<String>): String {
    var error = error
    return error.value
}

fun setError(error: MutableState<String>, s: String) {
    var error = error
    error.value = s
}

fun getDeviceName(deviceName: MutableState<String>): String {
    var deviceName = deviceName
    return deviceName.value
}

fun setDeviceName(deviceName: MutableState<String>, s: String) {
    var deviceName = deviceName
    deviceName.value = s
}

/**
 * The whole KioskConfig is swapped through setConfig; this getter hands back the instance
 * currently held.
 */
fun getConfig(config: MutableState<KioskConfig>): KioskConfig {
    var config = config
    return config.value
}

fun setConfig(config: MutableState<KioskConfig>, value: KioskConfig) {
    var config = config
    config.value = value
}

fun getPendingConfig(pendingConfig: MutableState<KioskConfig>): KioskConfig {
    var pendingConfig = pendingConfig
    return pendingConfig.value
}

/**
 * The pending config lives in its own holder, separate from the one used by getConfig and
 * setConfig. Writing here leaves the current config unchanged.
 */
fun setPendingConfig(pendingConfig: MutableState<KioskConfig>, value: KioskConfig) {
    var pendingConfig = pendingConfig
    pendingConfig.value = value
}

private fun getCustomerSessionActive(customerSessionActive: MutableState<Boolean>): Boolean {
    var customerSessionActive = customerSessionActive
    return customerSessionActive.value
}

fun setCustomerSessionActive(customerSessionActive: MutableState<Boolean>, z: Boolean) {
    var customerSessionActive = customerSessionActive
    customerSessionActive.value = z
}

fun getAppearanceHex(appearanceHex: MutableState<String>): String {
    var appearanceHex = appearanceHex
    return appearanceHex.value
}

fun setAppearanceHex(appearanceHex: MutableState<String>, s: String) {
    var appearanceHex = appearanceHex
    appearanceHex.value = s
}

fun getAppearanceStatus(appearanceStatus: MutableState<String>): String {
    var appearanceStatus = appearanceStatus
    return appearanceStatus.value
}

private fun setAppearanceStatus(appearanceStatus: MutableState<String>, s: String) {
    var appearanceStatus = appearanceStatus
    appearanceStatus.value = s
}

fun getAppearanceBusy(appearanceBusy: MutableState<Boolean>): Boolean {
    var appearanceBusy = appearanceBusy
    return appearanceBusy.value
}

private fun setAppearanceBusy(appearanceBusy: MutableState<Boolean>, z: Boolean) {
    var appearanceBusy = appearanceBusy
    appearanceBusy.value = z
}

fun getMaintenanceAction(maintenanceAction: MutableState<String>): String {
    var maintenanceAction = maintenanceAction
    return maintenanceAction.value
}

fun setMaintenanceAction(maintenanceAction: MutableState<String>, s: String) {
    var maintenanceAction = maintenanceAction
    maintenanceAction.value = s
}

fun getConfirmStartOver(confirmStartOver: MutableState<Boolean>): Boolean {
    var confirmStartOver = confirmStartOver
    return confirmStartOver.value
}

fun setConfirmStartOver(confirmStartOver: MutableState<Boolean>, z: Boolean) {
    var confirmStartOver = confirmStartOver
    confirmStartOver.value = z
}

fun getMedia(media: MutableState<List<MediaEntry>>): List<MediaEntry> {
    var media = media
    return media.value
}

/**
 * The list is kept exactly as passed. If a mutable list is handed in and changed later, the holder
 * still points at the same object and no new write takes place.
 */
fun setMedia(media: MutableState<List<MediaEntry>>, list: List<MediaEntry>) {
    var media = media
    media.value = list
}

private fun getCustomerAssets(customerAssets: MutableState<Map<String, File>>): Map<String, File> {
    var customerAssets = customerAssets
    return customerAssets.value
}

/**
 * The map of names to files is kept by reference, as in setMedia. A change reaches the holder as a
 * write only when a new map is passed in.
 */
fun setCustomerAssets(customerAssets: MutableState<Map<String, File>>, map: Map<String, File>) {
    var customerAssets = customerAssets
    customerAssets.value = map
}

/**
 * This is the only nullable holder among these helpers. Null is stored and returned unchanged, so
 * callers of getPendingUi must handle it.
 */
fun getPendingUi(pendingUi: MutableState<MediaSyncResult?>): MediaSyncResult? {
    var pendingUi = pendingUi
    return pendingUi.value
}

fun setPendingUi(pendingUi: MutableState<MediaSyncResult?>, result: MediaSyncResult?) {
    var pendingUi = pendingUi
    pendingUi.value = result
}

fun getSyncStatus(syncStatus: MutableState<String>): String {
    var syncStatus = syncStatus
    return syncStatus.value
}

fun setSyncStatus(syncStatus: MutableState<String>, s: String) {
    var syncStatus = syncStatus
    syncStatus.value = s
}

fun getSyncBusy(syncBusy: MutableState<Boolean>): Boolean {
    var syncBusy = syncBusy
    return syncBusy.value
}

private fun setSyncBusy(syncBusy: MutableState<Boolean>, z: Boolean) {
    var syncBusy = syncBusy
    syncBusy.value = z
}

private fun getStartupLoading(startupLoading: MutableState<Boolean>): Boolean {
    var startupLoading = startupLoading
    return startupLoading.value
}

private fun setStartupLoading(startupLoading: MutableState<Boolean>, z: Boolean) {
    var startupLoading = startupLoading
    startupLoading.value = z
}

fun getStartup(startup: MutableState<StartupReadiness>): StartupReadiness {
    var startup = startup
    return startup.value
}

fun setStartup(startup: MutableState<StartupReadiness>, readiness: StartupReadiness) {
    var startup = startup
    startup.value = readiness
}

/**
 * The Long and Int holders use longValue and intValue, which read and write the primitive without
 * boxing it.
 */
fun getHealthCheckedAt(healthCheckedAt: MutableLongState): Long {
    var healthCheckedAt = healthCheckedAt
    return healthCheckedAt.longValue
}

private fun setHealthCheckedAt(healthCheckedAt: MutableLongState, l: Long) {
    var healthCheckedAt = healthCheckedAt
    healthCheckedAt.longValue = l
}

private fun getIdleHealthRetry(idleHealthRetry: MutableIntState): Int {
    var idleHealthRetry = idleHealthRetry
    return idleHealthRetry.intValue
}

private fun setIdleHealthRetry(idleHealthRetry: MutableIntState, i: Int) {
    var idleHealthRetry = idleHealthRetry
    idleHealthRetry.intValue = i
}

fun getRuntimeMigrating(runtimeMigrating: MutableState<Boolean>): Boolean {
    var runtimeMigrating = runtimeMigrating
    return runtimeMigrating.value
}

private fun setRuntimeMigrating(runtimeMigrating: MutableState<Boolean>, z: Boolean) {
    var runtimeMigrating = runtimeMigrating
    runtimeMigrating.value = z
}

fun getRuntimeStatus(runtimeStatus: MutableState<String>): String {
    var runtimeStatus = runtimeStatus
    return runtimeStatus.value
}

private fun setRuntimeStatus(runtimeStatus: MutableState<String>, s: String) {
    var runtimeStatus = runtimeStatus
    runtimeStatus.value = s
}

fun getPreflightRetry(preflightRetry: MutableIntState): Int {
    var preflightRetry = preflightRetry
    return preflightRetry.intValue
}

/**
 * Any Int is stored, including zero and negatives. No bound or clamp is applied here, so limits on
 * retries must be kept by the callers.
 */
fun setPreflightRetry(preflightRetry: MutableIntState, i: Int) {
    var preflightRetry = preflightRetry
    preflightRetry.intValue = i
}

fun getOrderNumber(orderNumber: MutableState<String>): String {
    var orderNumber = orderNumber
    return orderNumber.value
}

private fun setOrderNumber(orderNumber: MutableState<String>, s: String) {
    var orderNumber = orderNumber
    orderNumber.value = s
}

fun getPreviewFinished(previewFinished: MutableState<Boolean>): Boolean {
    var previewFinished = previewFinished
    return previewFinished.value
}

private fun setPreviewFinished(previewFinished: MutableState<Boolean>, z: Boolean) {
    var previewFinished = previewFinished
    previewFinished.value = z
}

fun getQuoteRetry(quoteRetry: MutableIntState): Int {
    var quoteRetry = quoteRetry
    return quoteRetry.intValue
}

/**
 * Stores the count as given, with the same lack of range checks as setPreflightRetry.
 */
fun setQuoteRetry(quoteRetry: MutableIntState, i: Int) {
    var quoteRetry = quoteRetry
    quoteRetry.intValue = i
}

fun getReviewRetry(reviewRetry: MutableIntState): Int {
    var reviewRetry = reviewRetry
    return reviewRetry.intValue
}

/**
 * Stores the count as given, with the same lack of range checks as setPreflightRetry.
 */
fun setReviewRetry(reviewRetry: MutableIntState, i: Int) {
    var reviewRetry = reviewRetry
    reviewRetry.intValue = i
}

fun getQuote(quote: MutableState<JSONObject>): JSONObject {
    var quote = quote
    return quote.value
}

fun setQuote(quote: MutableState<JSONObject>, json: JSONObject) {
    var quote = quote
    quote.value = json
}

fun getDining(dining: MutableState<String>): String {
    var dining = dining
    return dining.value
}

fun setDining(dining: MutableState<String>, s: String) {
    var dining = dining
    dining.value = s
}

private fun getLastActivity(lastActivity: MutableLongState): Long {
    var lastActivity = lastActivity
    return lastActivity.longValue
}

/**
 * Any Long is accepted as is. Nothing here checks that a new value is later than the one already
 * held.
 */
fun setLastActivity(lastActivity: MutableLongState, l: Long) {
    var lastActivity = lastActivity
    lastActivity.longValue = l
}

fun getPhone(phone: MutableState<String>): String {
    var phone = phone
    return phone.value
}

fun setPhone(phone: MutableState<String>, s: String) {
    var phone = phone
    phone.value = s
}

fun getLoyaltyProgram(loyaltyProgram: MutableState<JSONObject>): JSONObject {
    var loyaltyProgram = loyaltyProgram
    return loyaltyProgram.value
}

fun setLoyaltyProgram(loyaltyProgram: MutableState<JSONObject>, json: JSONObject) {
    var loyaltyProgram = loyaltyProgram
    loyaltyProgram.value = json
}

private fun getLoyaltyContext(loyaltyContext: MutableState<String>): String {
    var loyaltyContext = loyaltyContext
    return loyaltyContext.value
}

fun setLoyaltyContext(loyaltyContext: MutableState<String>, s: String) {
    var loyaltyContext = loyaltyContext
    loyaltyContext.value = s
}

fun getRewards(rewards: MutableState<JSONObject>): JSONObject {
    var rewards = rewards
    return rewards.value
}

fun setRewards(rewards: MutableState<JSONObject>, json: JSONObject) {
    var rewards = rewards
    rewards.value = json
}

private fun getRewardTier(rewardTier: MutableState<String>): String {
    var rewardTier = rewardTier
    return rewardTier.value
}

fun setRewardTier(rewardTier: MutableState<String>, s: String) {
    var rewardTier = rewardTier
    rewardTier.value = s
}

private fun getTipChoice(tipChoice: MutableState<JSONObject>): JSONObject {
    var tipChoice = tipChoice
    return tipChoice.value
}

fun setTipChoice(tipChoice: MutableState<JSONObject>, json: JSONObject) {
    var tipChoice = tipChoice
    tipChoice.value = json
}

fun getFinalQuote(finalQuote: MutableState<JSONObject>): JSONObject {
    var finalQuote = finalQuote
    return finalQuote.value
}

/**
 * The final quote has its own holder, separate from the one behind getQuote and setQuote. Setting
 * one leaves the other as it was.
 */
fun setFinalQuote(finalQuote: MutableState<JSONObject>, json: JSONObject) {
    var finalQuote = finalQuote
    finalQuote.value = json
}

fun getLoyaltyOutcome(loyaltyOutcome: MutableState<JSONObject>): JSONObject {
    var loyaltyOutcome = loyaltyOutcome
    return loyaltyOutcome.value
}

private fun setLoyaltyOutcome(loyaltyOutcome: MutableState<JSONObject>, json: JSONObject) {
    var loyaltyOutcome = loyaltyOutcome
    loyaltyOutcome.value = json
}

fun getCheckoutMessage(checkoutMessage: MutableState<String>): String {
    var checkoutMessage = checkoutMessage
    return checkoutMessage.value
}

fun setCheckoutMessage(checkoutMessage: MutableState<String>, s: String) {
    var checkoutMessage = checkoutMessage
    checkoutMessage.value = s
}
