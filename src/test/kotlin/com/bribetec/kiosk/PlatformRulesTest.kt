/*
 * Checks the rules the platform jobs depend on by calling the functions directly, with no UI. The
 * areas covered are the runtime profile switch with its rollback and crash recovery, the heartbeat
 * interval and sequence, telemetry bodies, config and readiness checks, the runtime identity
 * match, the operator page's context, and the device state's acceptance of records. config()
 * builds a new production config on every call, and each refusal test changes one field of it to
 * show which check refuses. Refusals are asserted by exception type and, where one is given, by
 * the message code.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock

// The rules the platform jobs rest on: the runtime profile switch (activate, rollback, recovery), the heartbeat, the
// platform config check, the runtime identity check, the devices page's context and the device state's accept* checks.
@RunWith(RobolectricTestRunner::class)
class PlatformRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
    private val kiosk = "5d0c6a1e-2b3f-4c7d-9e8a-1f2b3c4d5e6f"
    private val org = "0a1b2c3d-4e5f-4a6b-8c7d-8e9f0a1b2c3d"
    private val location = "1b2c3d4e-5f6a-4b7c-9d8e-9f0a1b2c3d4e"
    /**
     * A credential 43 characters long.
     */
    private val credential = "c".repeat(43)
    /**
     * Built fresh on every call, so a change made for one refusal never reaches the next.
     * configRevision is 64 lowercase characters, the form the checks below accept.
     */
    private fun config() = JSONObject().put("schemaVersion", 1).put("configRevision", "a".repeat(64)).put("kioskId", kiosk)
        .put("deviceId", "7e1d2c3b-4a5f-4e6d-8c7b-9a0b1c2d3e4f").put("deviceName", "Front counter kiosk")
        .put("organization", JSONObject().put("id", org).put("name", "Corner Kiosk")).put("location", JSONObject().put("id", location).put("name", "Main Street"))
        .put("provider", JSONObject().put("environment", "production").put("locationId", "LOC-MAIN")).put("runtimeEnvironment", "PRODUCTION").put("releaseChannel", "STABLE")
        .put("catalog", JSONObject().put("authorization", "READY").put("snapshot", "READY").put("customerCatalog", "READY"))
        .put("presentation", JSONObject().put("revisionId", "b0000000-0000-4000-8000-000000000001").put("catalogRevisionId", "c1").put("assetManifest", JSONArray())
            .put("appearance", JSONObject()).put("browse", JSONObject().put("categories", JSONArray().put(JSONObject().put("id", "drinks"))).put("items", JSONArray())))

    @Before fun keystore() = AndroidKeyStoreStandIn.install()
    @After fun noKeystore() = AndroidKeyStoreStandIn.uninstall()

    /** A legacy kiosk with a PIN and a candidate whose config was prepared at t = 1000. */
    private fun prepared(profiles: RuntimeProfiles = RuntimeProfiles(context)): RuntimeProfiles {
        // The legacy base and token that a rollback must restore.
        prefs.edit().putString("base", "https://kiosk-api.fleet.example/staging").putString("token", "legacy-token").commit()
        OperatorPinStore(prefs).save("246810")
        // The candidate's config is prepared at time 1_000, which the activation window below is
        // measured from.
        return profiles.apply { saveCandidate(kiosk, credential); prepared(config(), 1_000L) }
    }

    @Test fun activationNeedsThePinAnIdleKioskTheReviewedMerchantAndAFreshPrepare() {
        val profiles = prepared()
        // The defaults make a valid activation at time 121_000, which is 120_000 after the
        // prepare.
        fun activate(pin: String = "246810", at: Long = 121_000L, organization: String = org) = profiles.activate(pin, true, organization, location, "production", at)
        assertEquals("OPERATOR_AUTHORIZATION_REQUIRED", assertThrows(IllegalStateException::class.java) { activate(pin = "246811") }.message)
        // At 121_001, one past the window, the prepare is stale.
        assertEquals("ENROLLMENT_CONFIG_STALE", assertThrows(IllegalArgumentException::class.java) { activate(at = 121_001L) }.message)
        // A time before the prepare, 999 against 1_000, is stale too.
        assertEquals("ENROLLMENT_CONFIG_STALE", assertThrows(IllegalArgumentException::class.java) { activate(at = 999L) }.message)
        // Passing the location id as the organization fails the identity check against the
        // reviewed merchant.
        assertEquals("ENROLLMENT_IDENTITY_MISMATCH", assertThrows(IllegalArgumentException::class.java) { activate(organization = location) }.message)
        // A stored checkoutId marks an unresolved session, which blocks the switch.
        prefs.edit().putString("checkoutId", "open").commit()
        assertEquals("UNRESOLVED_SESSION_BLOCKS_MIGRATION", assertThrows(IllegalStateException::class.java) { activate() }.message)
        prefs.edit().remove("checkoutId").commit()
        // None of the refused attempts changed the profile.
        assertEquals("LEGACY", RuntimeProfiles.kind(context))
        activate()
        assertEquals("PLATFORM", RuntimeProfiles.kind(context))
        assertEquals(kiosk, PlatformRuntimeTransport.kioskId)
        // Activation installs the candidate's credential in the platform credential store and
        // clears the pending candidate.
        assertEquals(credential, DeviceCredentialStore(context, true).read())
        assertEquals(null, profiles.pending())
    }

    @Test fun rollbackRestoresTheLegacyProfileAndKeepsThePlatformOneToResume() {
        val profiles = prepared()
        profiles.activate("246810", true, org, location, "production", 2_000L)
        // The rollback needs the PIN like activation does.
        assertEquals("OPERATOR_AUTHORIZATION_REQUIRED", assertThrows(IllegalStateException::class.java) { profiles.rollback("000000", true) }.message)
        // Without confirmation the rollback is refused; only the exception type is checked.
        assertThrows(IllegalStateException::class.java) { profiles.rollback("246810", false) }
        profiles.rollback("246810", true)
        assertEquals("LEGACY", RuntimeProfiles.kind(context))
        assertEquals("https://kiosk-api.fleet.example/staging", profiles.origin())
        assertEquals("legacy-token", DeviceCredentialStore(context).read())
        // After the rollback the transport no longer has a kiosk id, and the legacy base and token
        // are back.
        assertEquals("", PlatformRuntimeTransport.kioskId)
        assertTrue(profiles.canResumePlatform())
        profiles.resumePlatformCandidate("246810", true)
        // Resuming puts the kept candidate back as pending, with its credential.
        assertEquals(credential, profiles.pending()!!.getString("credential"))
    }

    @Test fun aSwitchInterruptedBeforeTheCredentialIsInstalledIsRolledBackAtTheNextStart() {
        // Credential installation fails as if power were lost partway through the switch.
        val crashing = prepared(RuntimeProfiles(context, installCredential = { throw IOException("power lost") }))
        assertThrows(IOException::class.java) { crashing.activate("246810", true, org, location, "production", 2_000L) }
        // The base was already switched to the platform origin before the failure.
        assertEquals("https://api.vendor.example", prefs.getString("base", ""))
        // The next start's initialize() finds the interrupted switch and restores the legacy base.
        RuntimeProfiles(context).initialize()
        assertEquals("LEGACY", RuntimeProfiles.kind(context))
        assertEquals("https://kiosk-api.fleet.example/staging", prefs.getString("base", ""))
        val diagnostics = RuntimeProfiles(context).diagnostics()
        assertEquals("INTERRUPTED_MIGRATION_RECOVERED", diagnostics.getString("lastAction"))
        // The recovery is recorded as the last action, and no journal is left.
        assertFalse(diagnostics.getBoolean("journal"))
    }

    @Test fun heartbeatKeepsItsIntervalAndASequenceThatOnlyRises() {
        // Gives the app's package info a signing certificate before the reporter is built.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        val reporter = NativeFleetReporter(context)
        val stored = context.getSharedPreferences("nativeFleet", Context.MODE_PRIVATE)
        // 600 s asks for more than the longest interval, 300 s; the post itself fails here (no backend)
        val config = config().put("telemetryTiming", JSONObject().put("heartbeatSeconds", 600)).put("nextHeartbeatSequence", 12)
        // Each beat moves the system clock forward, then reports; runCatching absorbs the failed
        // post.
        fun beat(after: Long) { ShadowSystemClock.advanceBy(Duration.ofSeconds(after)); runCatching { runBlocking { reporter.report(credential, config, "cart", true, false, "ONLINE", false, false, "AUTO", false) } } }
        // At 300 s the first heartbeat stores the offered sequence, 12.
        beat(300); assertEquals(12L, stored.getLong("sequence:$kiosk", 0))
        // 299 s later the 300 s interval has not passed, so no new heartbeat is taken.
        beat(299); assertEquals(12L, stored.getLong("sequence:$kiosk", 0))
        // One more second completes the interval, and the sequence rises to 13.
        beat(1); assertEquals(13L, stored.getLong("sequence:$kiosk", 0))
    }

    @Test fun telemetryReportsTheScreenPrinterAndOnlyTheOfferedRevision() {
        fun body(screen: String) = nativeTelemetryBody(3, "0.25", 26, "a".repeat(64), "CANARY", config(), screen, true, true, "ONLINE", false, true, "USB")
        val paying = body("payment")
        // The payment screen reports a checkout state with recovery pending.
        assertEquals("CHECKOUT_PREVIEW", paying.getString("state")); assertEquals("PENDING", paying.getString("recovery"))
        assertEquals("UNKNOWN", paying.getJSONObject("printer").getString("status"))
        // With no offered revision recorded, the body claims no applied config and no rendered
        // presentation.
        assertFalse(paying.has("configApplied")); assertFalse(paying.getJSONObject("presentation").has("renderedId"))
        PlatformRuntimeTransport.offeredRevisions[kiosk] = "a".repeat(64)
        // Once this revision is offered for the kiosk, the body reports it as applied.
        assertEquals("a".repeat(64), body("menu").getString("configApplied"))
        assertEquals("PREFLIGHT", body("").getString("state"))
        // An uppercase revision is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { nativeTelemetryBody(1, "0.25", 26, "A".repeat(64), "CANARY", config(), "menu", true, false, "ONLINE", false, false) }
    }

    @Test fun platformConfigMustBeProductionReadyAndWellFormed() {
        validatePlatformConfig(config())
        fun refused(change: JSONObject.() -> Unit) = assertThrows(IllegalArgumentException::class.java) { validatePlatformConfig(config().apply(change)) }.message
        // A sandbox provider is refused here as an environment mismatch.
        assertEquals("ENROLLMENT_ENVIRONMENT_MISMATCH", refused { getJSONObject("provider").put("environment", "sandbox") })
        assertEquals("ENROLLMENT_ENVIRONMENT_MISMATCH", refused { put("releaseChannel", "CANARY") })
        assertEquals("CATALOG_NOT_READY", refused { getJSONObject("catalog").put("snapshot", "BUILDING") })
        assertEquals("MENU_ALL_CATEGORIES_HIDDEN", refused { getJSONObject("presentation").getJSONObject("browse").put("categories", JSONArray()) })
        // The kiosk id must keep its lowercase form.
        refused { put("kioskId", kiosk.uppercase()) }
        // A 63-character revision is refused.
        refused { put("configRevision", "a".repeat(63)) }
        // A location name made only of a space is refused.
        refused { getJSONObject("location").put("name", " ") }
        // A missing deviceId fails as JSONException from reading the field, not as a refusal.
        assertThrows(JSONException::class.java) { validatePlatformConfig(config().apply { remove("deviceId") }) }
    }

    // The platform's readiness document admits customers only for the configured binding, maintenance off, an ONLINE terminal and every check passed.
    @Test fun platformReadinessAdmitsOnlyTheConfiguredKioskWithEveryCheckPassed() {
        // The operational state the config carries and the readiness document must repeat.
        val operational = JSONObject().put("lifecycle", "STAGING").put("testArmed", true).put("maintenance", false).put("revision", 3)
        val config = config().put("operational", operational).put("terminal", JSONObject().put("terminalId", "TERM-1").put("assignmentVerified", true))
        // Builds a readiness document that matches the config in every part: its binding comes
        // from admissionBinding(config), and the operational part is a copy. Each test change
        // alters only this document, leaving config's objects untouched.
        fun ready(change: JSONObject.() -> Unit = {}) = authoritativeAdmissionReady(KioskConfig(config), JSONObject().put("schemaVersion", 1).put("ready", true)
            .put("binding", admissionBinding(config)).put("operational", JSONObject(operational.toString()))
            .put("terminal", JSONObject().put("assigned", true).put("terminalId", "TERM-1").put("status", "ONLINE").put("source", "SQUARE_DEVICES_GET"))
            .put("checks", JSONObject().apply { listOf("backend", "enrollment", "identity", "lifecycle", "maintenance", "configuration", "catalog", "menu", "assignment", "terminal").forEach { put(it, true) } })
            .apply(change))
        assertTrue(ready())
        // A binding whose location is the organization's id no longer matches.
        assertFalse(ready { getJSONObject("binding").put("locationId", org) })
        assertFalse(ready { getJSONObject("operational").put("maintenance", true) })
        assertFalse(ready { getJSONObject("terminal").put("status", "OFFLINE") })
        assertFalse(ready { getJSONObject("checks").put("menu", false) })
    }

    @Test fun runtimeIdentityMustMatchOnDeviceAndPlacement() {
        val device = JSONObject().put("id", "d1").put("name", "Lobby")
        val deployment = JSONObject().put("state", "ACTIVE").put("terminalId", "T1").put("locationConfirmed", true)
        // A target with an extra field still matches; only the compared fields count.
        verifyRuntimeIdentity(device, deployment, JSONObject(device.toString()).put("extra", 1), JSONObject(deployment.toString()))
        fun refused(target: JSONObject, placement: JSONObject = deployment) = assertThrows(IOException::class.java) { verifyRuntimeIdentity(device, deployment, target, placement) }.message
        // Empty device records fail on identity before anything else is compared.
        assertEquals("Runtime migration device identity mismatch", assertThrows(IOException::class.java) { verifyRuntimeIdentity(JSONObject(), deployment, JSONObject(), deployment) }.message)
        // An orderPrefix that the reference record lacks is a settings mismatch.
        assertEquals("Runtime migration device settings mismatch", refused(JSONObject(device.toString()).put("orderPrefix", "K")))
        assertEquals("Runtime migration terminalId mismatch", refused(device, JSONObject(deployment.toString()).put("terminalId", "T2")))
        assertEquals("Runtime migration location confirmation mismatch", refused(device, JSONObject(deployment.toString()).put("locationConfirmed", false)))
    }

    @Test fun devicesPageNeedsACompletePlatformContextAndFallsBackToTheKeptAssignment() {
        assertTrue(platformOperatorContextReady(config()))
        // Unlike validatePlatformConfig, the operator context accepts a sandbox provider.
        assertTrue(platformOperatorContextReady(config().apply { getJSONObject("provider").put("environment", "sandbox") }))
        listOf<JSONObject.() -> Unit>(
            { getJSONObject("provider").put("environment", "staging") }, { getJSONObject("provider").put("locationId", "") },
            { put("deviceId", "not-a-uuid") }, { remove("deviceName") }, { getJSONObject("location").put("name", "") },
        ).forEach { assertFalse(platformOperatorContextReady(config().apply(it))) }
        // with no terminal in the platform's view the page shows the locally kept assignment, never the text "null"
        val local = platformOperatorTerminal(JSONObject(), config().put("terminal", JSONObject().put("terminalId", "T1")))
        // With no terminal in the platform's view, the config's kept terminal is shown and marked
        // as the last known local assignment.
        assertEquals("T1", local.getString("terminalId")); assertEquals("LOCAL_LAST_KNOWN_ASSIGNMENT", local.getString("source"))
        // A JSON null terminal id stays JSONObject.NULL rather than becoming text.
        assertEquals(JSONObject.NULL, platformOperatorTerminal(JSONObject(), config().put("terminal", JSONObject().put("terminalId", JSONObject.NULL))).get("terminalId"))
        // The assignment-changed code maps to a refresh prompt for the operator.
        assertEquals("State changed. Refresh before continuing.", operatorError("TERMINAL_ASSIGNMENT_CHANGED"))
    }

    @Test fun deviceStateAcceptsOnlyCompleteRecordsForItsAssignedTerminal() {
        val state = DeviceConfigurationState(prefs, "https://a.example")
        // A device without a name and a deployment without a terminalId are each refused with
        // IOException.
        assertThrows(IOException::class.java) { state.acceptDevice(JSONObject().put("id", "d1")) }
        assertThrows(IOException::class.java) { state.acceptDeployment(JSONObject().put("managed", true).put("state", "STAGING")) }
        state.acceptDevice(JSONObject().put("id", "d1").put("name", "Lobby"))
        state.acceptDeployment(JSONObject().put("managed", true).put("state", "STAGING").put("terminalId", "T1"))
        // A terminal report for any other terminal than the deployment's T1 is refused.
        assertThrows(IOException::class.java) { state.acceptTerminal(JSONObject().put("online", true).put("status", "ONLINE").put("terminalId", "T2")) }
        state.acceptTerminal(JSONObject().put("online", true).put("status", "ONLINE").put("terminalId", "T1"))
        assertTrue(state.terminalOnline)
        // The terminal counts as online only when its status is ONLINE; "Error" with online set to
        // true still reads as offline.
        state.acceptTerminal(JSONObject().put("online", true).put("status", "Error").put("terminalId", "T1"))
        assertFalse(state.terminalOnline)
        // another device id drops what was kept for the previous one
        state.acceptDevice(JSONObject().put("id", "d2").put("name", "Bar"))
        // The assignment kept for d1 is cleared when d2 is accepted.
        assertEquals("", state.assignedId)
        // A state built on the same preferences with another base holds no device.
        assertEquals("", DeviceConfigurationState(prefs, "https://b.example").device.optString("id"))
    }
}
