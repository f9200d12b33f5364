/*
 * Decides whether a customer may start a kiosk session, and starts it. Platform config is reduced
 * to a binding of nine identifiers, which must match the binding stamped on the cached menu and
 * the one published in a readiness document. kioskAdmissionContext gathers network, backend,
 * credential and local readiness along with a SHA-256 fingerprint of its inputs. On a tap,
 * kioskBeginCustomerSession hands that context to the admission gate. Only when the gate accepts
 * does it swap in pending config and menu and move the screen to the dining choice.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 120_000 ms is two minutes.
 */
const val TERMINAL_FRESHNESS_MS = 120_000L
const val ADMISSION_FRESHNESS_MS = 120_000L

/**
 * Reads nine nested identifiers; a missing field or object makes getString or getJSONObject throw,
 * which the callers here catch with runCatching and turn into false.
 */
fun admissionBinding(config: JSONObject): JSONObject = JSONObject()
    .put("kioskId", config.getString("kioskId"))
    .put("deviceId", config.getString("deviceId"))
    .put("organizationId", config.getJSONObject("organization").getString("id"))
    .put("locationId", config.getJSONObject("location").getString("id"))
    .put("providerLocationId", config.getJSONObject("provider").getString("locationId"))
    .put("environment", config.getJSONObject("provider").getString("environment"))
    .put("configRevision", config.getString("configRevision"))
    .put("presentationRevision", config.getJSONObject("presentation").getString("revisionId"))
    .put("catalogRevision", config.getJSONObject("presentation").getString("catalogRevisionId"))

/**
 * Each key must be present, non-null and non-blank in a and equal in b. The check is one-sided: a
 * key missing from b reads as an empty string and fails against a's non-blank value, while extra
 * keys in either object are ignored.
 */
fun sameAdmissionBinding(a: JSONObject, b: JSONObject): Boolean = listOf(
    "kioskId", "deviceId", "organizationId", "locationId", "providerLocationId",
    "environment", "configRevision", "presentationRevision", "catalogRevision",
).all { key -> a.has(key) && !a.isNull(key) && a.getString(key).isNotBlank() && a.getString(key) == b.optString(key) }

/**
 * runCatching wraps the whole body, so any missing field or failed validation yields false instead
 * of throwing; the inner return false exits the function directly because runCatching is inline.
 */
fun operationalPlatformMenuReady(config: KioskConfig, menu: JSONObject?): Boolean = runCatching {
    val platformConfig = JSONObject(config.raw())
    validatePlatformConfig(platformConfig)
    if (menu == null) return false
    val binding = admissionBinding(platformConfig)
    val configuredRevision = platformConfig.getJSONObject("catalog").optString("revisionId")
    // A blank catalog revisionId in config skips this check; a set one must equal the
    // presentation's catalogRevisionId.
    if (configuredRevision.isNotBlank() && configuredRevision != binding.getString("catalogRevision")) return false
    // A menu without its own _admissionBinding throws here and so counts as not ready.
    val boundMenu = menu.getJSONObject("_admissionBinding")
    if (!sameAdmissionBinding(binding, boundMenu) ||
        menu.optString("revisionId") != binding.getString("catalogRevision") ||
        menu.optString("presentationRevisionId") != binding.getString("presentationRevision")
    ) return false
    // Revision checks prove the catalog is current; only an available, priced
    // item in a rendered category proves it is usable.
    val categories = renderedMenuCategories(menu).map { it.getString("id") }.toSet()
    categories.isNotEmpty() && menu.getJSONArray("items").objects().any { item ->
        if (item.optBoolean("unsupported")) return@any false
        // An item with no categoryIds array cannot belong to any rendered category, so it is
        // skipped.
        val itemCategories = item.optJSONArray("categoryIds")?.objectsOrStrings() ?: return@any false
        // The item qualifies if it shares a rendered category and has a variation marked AVAILABLE
        // with a price object; a null variations array compares unequal to true.
        itemCategories.any { it in categories } && item.optJSONArray("variations")?.objects()
            ?.any { it.optString("availability") == "AVAILABLE" && it.optJSONObject("price") != null } == true
    }
}.getOrDefault(false)

fun admissionFingerprint(
    base: String,
    credential: String,
    config: KioskConfig,
    menu: JSONObject?,
    deployment: JSONObject,
    networkEpoch: Long,
    assetStamp: String = "",
): String {
    // Media tenancy and revision fields are left out of the fingerprint.
    val compatibilityMenu = menu?.let {
        // The menu is re-parsed from its string, so removing the media keys leaves the caller's
        // object untouched.
        JSONObject(it.toString()).apply { remove("_mediaTenant"); remove("_mediaRevision") }.toString()
    }
    // A null menu joins as the text "null", so a missing menu still gives a stable fingerprint
    // distinct from any present menu.
    val parts = listOf(
        base, credential, config.raw(), compatibilityMenu,
        deployment.toString(), networkEpoch.toString(), assetStamp,
    )
    // Joining on NUL keeps neighbouring fields from running together, so "ab" then "c" hashes
    // differently from "a" then "bc"; the result is 64 lowercase hex characters.
    return MessageDigest.getInstance("SHA-256")
        .digest(parts.joinToString("\u0000").toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}

fun authoritativeAdmissionReady(config: KioskConfig, readiness: JSONObject): Boolean = runCatching {
    val platformConfig = JSONObject(config.raw())
    validatePlatformConfig(platformConfig)
    val configuredBinding = admissionBinding(platformConfig)
    val publishedBinding = readiness.getJSONObject("binding")
    val operational = readiness.getJSONObject("operational")
    val terminal = readiness.getJSONObject("terminal")
    val checks = readiness.getJSONObject("checks")
    // Every condition must hold: schema version 1, the ready flag, matching bindings, entry
    // permitted, maintenance off, and the four operational fields equal to config's. The config
    // must mark the terminal assignment verified, and the terminal must be assigned and online
    // with the configured id and the expected source. All ten checks must also be true.
    readiness.getInt("schemaVersion") == 1 &&
        readiness.getBoolean("ready") &&
        sameAdmissionBinding(configuredBinding, publishedBinding) &&
        customerEntryPermitted(operational.getString("lifecycle"), operational.getBoolean("testArmed")) &&
        !operational.getBoolean("maintenance") &&
        listOf("lifecycle", "maintenance", "testArmed", "revision").all { key ->
            operational.get(key) == platformConfig.getJSONObject("operational").get(key)
        } &&
        platformConfig.getJSONObject("terminal").optBoolean("assignmentVerified") &&
        terminal.getBoolean("assigned") &&
        terminal.getString("terminalId").isNotBlank() &&
        terminal.getString("terminalId") == platformConfig.getJSONObject("terminal").getString("terminalId") &&
        terminal.getString("source") == "SQUARE_DEVICES_GET" &&
        terminal.getString("status") == "ONLINE" &&
        listOf(
            "backend", "enrollment", "identity", "lifecycle", "maintenance", "configuration",
            "catalog", "menu", "assignment", "terminal",
        ).all { checks.getBoolean(it) }
}.getOrDefault(false)

/**
 * The admission conditions as they stand now. The same context is handed to accept after a health
 * check and to evaluate on the customer's tap, so the fingerprints match only while nothing changed.
 */
internal fun kioskAdmissionContext(
    context: Context,
    deviceState: DeviceConfigurationState,
    connectivity: ConnectivityController,
    menu: JSONObject?,
    config: KioskConfig,
    base: String,
    token: String,
    customerAssets: Map<String, File>,
    media: List<MediaEntry>,
    unresolved: Boolean,
    migrating: Boolean,
): AdmissionContext {
    // Sorting makes the stamp independent of map and list order, and only file names count, so new
    // contents under the same name leave it unchanged. Example: logo mapped to a.png plus media
    // b.mp4 gives "b.mp4,logo=a.png".
    val assetStamp = (customerAssets.entries.map { "${it.key}=${it.value.name}" } + media.map { it.file.name }).sorted().joinToString(",")
    // The legacy runtime has no platform binding: its cached config, assets and menu must be ready.
    val localReady = if (LegacyBridge.active(context)) {
        startupConfigReady(config) && startupAssetsReady(customerAssets, media, config) && (menu?.optJSONArray("items")?.length() ?: 0) > 0
    } else {
        // The platform path additionally needs the bound menu to pass the revision and usable-item
        // checks above.
        cachedPlatformDisplayReady(config, menu, customerAssets, media, unresolved) && operationalPlatformMenuReady(config, menu)
    }
    // Any network value other than an explicit false counts as connected; the fingerprint includes
    // the network epoch, so an epoch change alters it.
    return AdmissionContext(
        fingerprint = admissionFingerprint(base, token, config, menu, deviceState.deployment, connectivity.networkEpoch, assetStamp),
        network = connectivity.value.network != false,
        backend = connectivity.value.backendReady,
        credential = token.isNotBlank(),
        localReady = localReady,
        unresolved = unresolved,
        migrating = migrating,
    )
}

/**
 * The customer's tap on the attract screen. Entry needs a fresh accepted admission for the same
 * context; then held-back config and menu are applied and the session starts at the dining choice.
 */
internal fun kioskBeginCustomerSession(
    admissionGate: CustomerAdmissionGate,
    customerSessionActive: MutableState<Boolean>,
    context: Context,
    deviceState: DeviceConfigurationState,
    connectivity: ConnectivityController,
    prefs: SharedPreferences,
    menu: MutableState<JSONObject?>,
    config: MutableState<KioskConfig>,
    base: MutableState<String>,
    token: MutableState<String>,
    customerAssets: MutableState<Map<String, File>>,
    media: MutableState<List<MediaEntry>>,
    pendingConfig: MutableState<KioskConfig?>,
    pendingMenu: MutableState<JSONObject?>,
    checkoutId: MutableState<String>,
    requestKey: MutableState<String>,
    runtimeMigrating: MutableState<Boolean>,
    lastActivity: MutableLongState,
    admissionRequested: MutableState<Boolean>,
    admissionStatus: MutableState<String>,
    screen: MutableState<String>,
): Boolean {
    // A checkout id, a request key or a saved pendingCart preference marks an unfinished order;
    // the flag feeds both display readiness and the context itself.
    val unresolved = checkoutId.value.isNotBlank() || requestKey.value.isNotBlank() || prefs.contains("pendingCart")
    val admission = kioskAdmissionContext(context, deviceState, connectivity, menu.value, config.value, base.value, token.value, customerAssets.value, media.value, unresolved, runtimeMigrating.value)
    // The context is built from the live config and menu, not the pending ones; a rejected tap
    // returns false with no state changed.
    if (!admissionGate.evaluate(admission, System.currentTimeMillis())) return false
    // Held-back config and menu replace the live ones only after the gate accepts, and each
    // pending slot is cleared so it is applied once.
    pendingConfig.value?.let { config.value = it; pendingConfig.value = null }
    pendingMenu.value?.let { menu.value = it; pendingMenu.value = null }
    customerSessionActive.value = true
    // Stamps the tap time as the session's last activity.
    lastActivity.longValue = System.currentTimeMillis()
    // Clears the outstanding admission request and its status text before moving to the dining
    // choice.
    admissionRequested.value = false
    admissionStatus.value = ""
    screen.value = "dining"
    return true
}
