/*
 * Switches a kiosk between a legacy and a platform runtime profile. The "kiosk" preferences hold
 * the live profile, and the "runtimeProfiles" preferences keep sealed snapshots, the enrollment
 * candidate, the claim outcome, a journal and an audit log. Enrollment runs saveCandidate, then
 * the markClaim calls, then prepared, then activate; rollback returns to legacy, and
 * resumePlatformCandidate rebuilds a candidate from the kept platform snapshot. Before each switch
 * the live preferences are sealed into a journal, so recover can restore them if the process stops
 * before the journal is cleared. initialize pushes the active profile's values into LegacyBridge
 * and PlatformRuntimeTransport, and activate and rollback call it last.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cipher and the credential installer are injectable; by default snapshots go through
 * ProfileVault and credentials are saved with DeviceCredentialStore.
 */
class RuntimeProfiles @JvmOverloads constructor(
    private val context: Context,
    private val vault: RuntimeProfileCipher = ProfileVault(),
    private val installCredential: (String) -> Unit = { DeviceCredentialStore(context, true).save(it) }
) {
    // The live profile, which snapshot and restore copy as a whole.
    private val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
    // Profile bookkeeping that survives restore, because restore clears only the live profile.
    private val meta = context.getSharedPreferences("runtimeProfiles", Context.MODE_PRIVATE)
    // Recovery runs first so a half-finished switch is undone before any value is pushed. A legacy
    // kiosk gets empty platform values, and an unparsable device configuration yields an empty
    // terminal id instead of throwing.
    fun initialize() { recover(); LegacyBridge.bind(prefs.getString("base", null), kind(context) == "LEGACY"); PlatformRuntimeTransport.setKioskId(if (kind(context) == "PLATFORM") prefs.getString("platformKioskId", "") ?: "" else ""); PlatformRuntimeTransport.setConfig(if (kind(context) == "PLATFORM") prefs.getString("config", null)?.let(::JSONObject) else null); PlatformRuntimeTransport.setDurableTerminalId(if (kind(context) == "PLATFORM") runCatching { JSONObject(prefs.getString("device.configuration", "{}") ?: "{}").optJSONObject("deployment")?.optString("terminalId") }.getOrNull() ?: "" else "") }
    // Legacy returns its stored base, or "" if none is stored; platform always returns the fixed
    // platform origin.
    fun origin(): String = if (kind(context) == "LEGACY") prefs.getString("base", "") ?: "" else "https://api.vendor.example"
    fun canResumePlatform(): Boolean = meta.contains("platformSnapshot")
    // The retained snapshot keeps the shape written by snapshot(), so each value is read as its
    // entry's "value" field. The decrypted token then passes the same format checks in
    // saveCandidate.
    fun resumePlatformCandidate(pin: String, idle: Boolean) { authorize(pin, idle); val json = JSONObject(vault.open(meta.getString("platformSnapshot", null) ?: error("PLATFORM_PROFILE_NOT_AVAILABLE"))); val store = DeviceCredentialStore(context, true); val credential = store.readEncrypted(json.getJSONObject("platformEncryptedDeviceToken").getString("value")); saveCandidate(json.getJSONObject("platformKioskId").getString("value"), credential) }
    fun hasLegacy(): Boolean = meta.contains("legacySnapshot") || kind(context) == "LEGACY"
    fun pending(): JSONObject? = meta.getString("candidate", null)?.let { JSONObject(vault.open(it)) }
    // kioskId must be a lowercase UUID and credential exactly 43 URL-safe characters. Removing
    // claimOutcome stops an earlier rejection from applying to the new candidate. A failed commit
    // throws from check.
    fun saveCandidate(kioskId: String, credential: String) { require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(kioskId) && Regex("[A-Za-z0-9_-]{43}").matches(credential)); check(meta.edit().putString("candidate", vault.seal(JSONObject().put("kioskId", kioskId).put("credential", credential).toString())).remove("claimOutcome").commit()); audit("CLAIM_VALIDATED") }
    // The three markers overwrite a single claimOutcome value; only markClaimUnknown writes no
    // audit record.
    fun markClaimDispatch() { check(meta.edit().putString("claimOutcome", "RESPONSE_PENDING").commit()); audit("MIGRATION_INITIATED") }
    fun markClaimRejected() { check(meta.edit().putString("claimOutcome", "CLAIM_REJECTED").commit()); audit("CLAIM_REJECTED") }
    fun markClaimUnknown() { check(meta.edit().putString("claimOutcome", "RESPONSE_UNKNOWN_OWNER_RECOVERY_REQUIRED").commit()) }
    fun claimOutcome(): String = meta.getString("claimOutcome", "") ?: ""
    // The default menu is built from the same config before the body runs. preparedAt starts the
    // freshness window that activate enforces.
    fun prepared(config: JSONObject, now: Long = System.currentTimeMillis(), preparedMenu: JSONObject = platformBrowse(config)) { val candidate = pending() ?: error("ENROLLMENT_REQUIRED"); require(config.getString("kioskId") == candidate.getString("kioskId")); validatePlatformConfig(config); candidate.put("config", config).put("menu", preparedMenu).put("preparedAt", now); check(meta.edit().putString("candidate", vault.seal(candidate.toString())).commit()) }
    // The journal is committed with active set to the old kind before the profile is touched, so a
    // crash or a throwing installCredential leaves the journal in place and recover restores the
    // old profile. Freshness example: preparedAt 1000000 and now 1090000 gives 90000, which
    // passes; now 1130000 gives 130000 and a clock behind preparedAt gives a negative value, and
    // both fail as stale. legacySnapshot is kept only when switching from LEGACY.
    fun activate(pin: String, idle: Boolean, expectedOrg: String, expectedLocation: String, expectedEnvironment: String, now: Long = System.currentTimeMillis()) { authorize(pin, idle); val candidate = pending() ?: error("ENROLLMENT_REQUIRED"); val config = candidate.getJSONObject("config"); validatePlatformConfig(config); require(config.getJSONObject("organization").getString("id") == expectedOrg && config.getJSONObject("location").getString("id") == expectedLocation && config.getJSONObject("provider").getString("environment") == expectedEnvironment) { "ENROLLMENT_IDENTITY_MISMATCH" }; require(now - candidate.getLong("preparedAt") in 0..120000) { "ENROLLMENT_CONFIG_STALE" }; val snapshot = vault.seal(snapshot()); val from = kind(context); check(meta.edit().putString("active", from).putString("journalSnapshot", snapshot).putString("journalFrom", from).apply { if (from == "LEGACY") putString("legacySnapshot", snapshot) }.commit()); check(prefs.edit().apply { listOf("config", "menu", "lastKnownGoodConfig", "lastKnownGoodMenu", "pendingCatalogMenu", "pendingPresentationConfig", "device.configuration", "pairingId", "pairingCode", "platformMediaBinding", "productMediaDiagnostics", "presentationMediaDiagnostics").forEach(::remove); putString("base", "https://api.vendor.example").putString("platformKioskId", config.getString("kioskId")).putString("config", config.toString()).putString("menu", candidate.getJSONObject("menu").toString()) }.commit()); installCredential(candidate.getString("credential")); check(meta.edit().putString("active", "PLATFORM").remove("journalSnapshot").remove("journalFrom").remove("candidate").commit()); audit("PLATFORM_CREDENTIAL_ACTIVATED"); audit("PROFILE_MIGRATION_ACCEPTED"); initialize() }
    // The platform profile is sealed both as platformSnapshot, for a later resume, and as the
    // journal, so an interrupted rollback recovers back to PLATFORM.
    fun rollback(pin: String, idle: Boolean) { authorize(pin, idle); check(kind(context) == "PLATFORM"); val legacy = meta.getString("legacySnapshot", null) ?: error("LEGACY_PROFILE_NOT_AVAILABLE"); val current = vault.seal(snapshot()); check(meta.edit().putString("platformSnapshot", current).putString("journalSnapshot", current).putString("journalFrom", "PLATFORM").commit()); audit("ROLLBACK_INITIATED"); restore(vault.open(legacy)); check(meta.edit().putString("active", "LEGACY").remove("journalSnapshot").remove("journalFrom").commit()); audit("ROLLBACK_COMPLETED"); initialize() }
    // Migration needs idle true and checkoutId, requestKey and pendingCart each absent or blank; a
    // missing key yields null, and null != false counts as clear.
    private fun authorize(pin: String, idle: Boolean) { check(idle && (prefs.getString("checkoutId", "")?.isBlank() != false) && (prefs.getString("requestKey", "")?.isBlank() != false) && (prefs.getString("pendingCart", "")?.isBlank() != false)) { "UNRESOLVED_SESSION_BLOCKS_MIGRATION" }; check(OperatorPinStore(prefs).verify(pin)) { "OPERATOR_AUTHORIZATION_REQUIRED" } }
    // Restores the prefs from a journal left behind by an interrupted profile switch.
    private fun recover() { (meta.getString("journalSnapshot", null) ?: return).also { restore(vault.open(it)); check(meta.edit().putString("active", meta.getString("journalFrom", "LEGACY")).remove("journalSnapshot").remove("journalFrom").commit()); audit("INTERRUPTED_MIGRATION_RECOVERED") } }
    // Each entry is typed so restore can rebuild it. For example, Int 3 under "x" becomes
    // {"x":{"type":"int","value":3}}, and a string set becomes a JSON array. Any other value type
    // aborts the snapshot.
    private fun snapshot(): String { val root = JSONObject(); prefs.all.forEach { (key, value) -> val type = when (value) { is String -> "string"; is Int -> "int"; is Long -> "long"; is Float -> "float"; is Boolean -> "boolean"; is Set<*> -> "set"; else -> error("UNSUPPORTED_PROFILE_VALUE") }; root.put(key, JSONObject().put("type", type).put("value", if (value is Set<*>) JSONArray(value.toList()) else value)) }; return root.toString() }
    // The clear is only staged, so an unknown type throws before commit and the live profile stays
    // unchanged. Floats round-trip through a double.
    private fun restore(value: String) { val root = JSONObject(value); val editor = prefs.edit().clear(); root.keys().forEach { key -> val item = root.getJSONObject(key); when (item.getString("type")) { "string" -> editor.putString(key, item.getString("value")); "int" -> editor.putInt(key, item.getInt("value")); "long" -> editor.putLong(key, item.getLong("value")); "float" -> editor.putFloat(key, item.getDouble("value").toFloat()); "boolean" -> editor.putBoolean(key, item.getBoolean("value")); "set" -> { val values = item.getJSONArray("value"); editor.putStringSet(key, (0 until values.length()).map { values.getString(it) }.toSet()) }; else -> error("PROFILE_VALUE_INVALID") } }; check(editor.commit()) }
    // Only the newest 100 records are kept: with 100 stored and one appended, the copy starts at
    // index 1 and drops the oldest.
    private fun audit(action: String) { val array = JSONArray(meta.getString("audit", "[]")); array.put(JSONObject().put("action", action).put("actor", "LOCAL_OPERATOR_PIN").put("at", System.currentTimeMillis())); val bounded = JSONArray(); for (i in maxOf(0, array.length() - 100) until array.length()) bounded.put(array.getJSONObject(i)); check(meta.edit().putString("audit", bounded.toString()).commit()) }
    // Read-only view for the diagnostics page: which profiles are kept, the journal, the candidate,
    // the newest profile switch and the newest audit record. No secret leaves the vault.
    fun diagnostics(): JSONObject {
        // Unparsable audit text gives an empty list instead of an exception, and optJSONObject
        // skips entries that are not objects.
        val audit = runCatching { JSONArray(meta.getString("audit", "[]")) }.getOrDefault(JSONArray())
        val records = (0 until audit.length()).mapNotNull { audit.optJSONObject(it) }
        val switches = setOf("PROFILE_MIGRATION_ACCEPTED", "PLATFORM_CREDENTIAL_ACTIVATED", "ROLLBACK_COMPLETED", "INTERRUPTED_MIGRATION_RECOVERED")
        // Picks the newest profile-switch record; audit here writes no "reason" field, so
        // lastReason is empty for its records.
        val transition = records.lastOrNull { it.optString("action") in switches }
        val latest = records.lastOrNull()
        return JSONObject()
            .put("active", kind(context))
            .put("retainedLegacy", meta.contains("legacySnapshot"))
            .put("retainedPlatform", meta.contains("platformSnapshot"))
            .put("platformCredential", !prefs.getString("platformEncryptedDeviceToken", null).isNullOrBlank())
            .put("journal", meta.contains("journalSnapshot"))
            .put("candidate", meta.contains("candidate"))
            .put("journalFrom", meta.getString("journalFrom", "") ?: "")
            .put("lastAction", transition?.optString("action").orEmpty())
            .put("lastReason", transition?.optString("reason").orEmpty())
            .put("lastAt", transition?.optLong("at") ?: 0L)
            .put("lastAuditAction", latest?.optString("action").orEmpty())
            .put("lastAuditAt", latest?.optLong("at") ?: 0L)
    }
    companion object {
        /**
         * A stored "active" value wins; otherwise LegacyBridge.inferred on the live profile
         * decides between LEGACY and PLATFORM.
         */
        fun kind(context: Context): String = context.getSharedPreferences("runtimeProfiles", Context.MODE_PRIVATE).getString("active", null) ?: if (LegacyBridge.inferred(context.getSharedPreferences("kiosk", Context.MODE_PRIVATE))) "LEGACY" else "PLATFORM"
    }
}

/**
 * Failed rules throw IllegalArgumentException from require, and missing or mistyped fields throw
 * JSONException from the get calls.
 */
fun validatePlatformConfig(c:JSONObject){
// Only schema 1 is accepted, with a revision of 64 lowercase hex characters.
require(c.getInt("schemaVersion")==1&&c.getString("configRevision").matches(Regex("[a-f0-9]{64}")))
listOf(c.getString("kioskId"),c.getString("deviceId"),c.getJSONObject("organization").getString("id"),c.getJSONObject("location").getString("id")).forEach{require(it.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")))}
require(c.getJSONObject("organization").getString("name").isNotBlank()&&c.getJSONObject("location").getString("name").isNotBlank())
// Requires a production provider and runtime; the release channel may be STAGING or STABLE.
require(c.getJSONObject("provider").getString("environment")=="production"&&c.getString("runtimeEnvironment")=="PRODUCTION"&&c.getString("releaseChannel")in setOf("STAGING","STABLE")){"ENROLLMENT_ENVIRONMENT_MISMATCH"}
// A missing status reads as "", which also fails as not ready.
listOf("authorization","snapshot","customerCatalog").forEach{require(c.getJSONObject("catalog").optString(it)=="READY"){"CATALOG_NOT_READY"}}
// The browsable menu must still have at least one category after platformBrowse applies the
// config.
require(platformBrowse(c).getJSONArray("categories").length()>0){"MENU_ALL_CATEGORIES_HIDDEN"}
require(c.getJSONObject("presentation").getString("revisionId").matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")))
}
