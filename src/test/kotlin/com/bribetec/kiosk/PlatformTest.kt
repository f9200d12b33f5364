/*
 * Launches MainActivity on a kiosk that has both a legacy pairing and an activated platform
 * runtime profile, then drives the devices page and watches the stub's telemetry. platformKiosk
 * runs its setup in a fixed order: it signs the app, pairs with the stub, saves the base URL, PIN
 * and device token, enrolls on the platform, saves and prepares the candidate profile, activates
 * it with the PIN, and only then launches. Each test gets its own StubBackend, which its Before
 * and After methods start and stop.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

// J37 (the platform devices page) and J46 (the telemetry heartbeat) on a kiosk moved to the platform,
// launched through MainActivity against the stub.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h4000dp")
@OptIn(ExperimentalTestApi::class)
class PlatformTest : UiSteps {
    /**
     * The same id is used in the enroll path, the prepared config and the telemetry lookup, so all
     * three refer to one kiosk.
     */
    private val KIOSK = "5d0c6a1e-2b3f-4c7d-9e8a-1f2b3c4d5e6f"

    companion object {
        /** An installed app has one signer, whose certificate the heartbeat names. */
        fun signApp(context: Context) {
            // Sets one fixed signature on the app's own package info, so code that reads the app's
            // signers finds exactly one certificate.
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
                Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("0102030405060708"))) }
        }
    }
    // a stub for each test: the kiosk's enrollment code is good once
    private val stub = StubBackend()

    /**
     * Effects are dispatched to Dispatchers.Main, so they run on the main looper, which
     * Robolectric advances only when the test idles it.
     */
    @get:Rule override val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    @Before fun up() { AndroidKeyStoreStandIn.install(); stub.start() }
    @After fun down() { AndroidKeyStoreStandIn.uninstall(); stub.stop() }

    /** A paired legacy kiosk, enrolled on the platform with the stub's one-time code, prepared and activated with the PIN, then launched. */
    private fun platformKiosk() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
        val base = OperatorTest.BASE
        val profiles = RuntimeProfiles(context)
        signApp(context)
        // runBlocking finishes pairing, enrollment and preparation before activation and launch
        // run.
        runBlocking {
            val p = KioskNetwork.json(base, "/pairings", "POST")
            stub.approvePairing(p.getString("pairingCode"))
            prefs.edit().putString("base", base).commit(); OperatorPinStore(prefs).save("246810")
            DeviceCredentialStore(context).save(pairingRequest(base, "/pairings/${p.getString("pairingId")}", claimSecret = p.getString("pairingSecret")).getString("token"))
            val claim = KioskNetwork.json("https://api.vendor-platform.example", "/v1/device/kiosks/$KIOSK/enroll", "POST", null, mapOf("X-Device-Enrollment" to "stubEnrollmentCode-0123456789_abcdefghijklm"))
            profiles.saveCandidate(KIOSK, claim.getString("deviceCredential"))
            // The prepared config is built from the same credential and kiosk id that were just
            // saved as the candidate.
            profiles.prepared(PlatformPresentationTransport.config("https://api.vendor-platform.example", claim.getString("deviceCredential"), KIOSK))
        }
        // Activation runs only after the candidate has been saved and prepared, and it takes the
        // same PIN that was stored in OperatorPinStore.
        profiles.activate("246810", true, "0a1b2c3d-4e5f-4a6b-8c7d-8e9f0a1b2c3d", "1b2c3d4e-5f6a-4b7c-9d8e-9f0a1b2c3d4e", "production")
        ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun terminalIsPairedAssignedAndStagedFromThePlatformDevicesPage() {
        platformKiosk()
        // Reaches Operator Mode through the PIN prompt; stageTerminal then has the stub approve
        // the terminal pairing with the code it receives.
        click("Operator Control — available after startup"); pin(); waitFor("Operator Mode")
        click("Devices"); stageTerminal { stub.approveTerminalPairing(it) }
    }

    @Test fun heartbeatReachesThePlatformOnTheConfigsTiming() {
        platformKiosk()
        waitFor("Kiosk startup")
        // the stub's config asks for a heartbeat every 60 s
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)) }
        until { stub.platformTelemetry(KIOSK) != null }
        val beat = stub.platformTelemetry(KIOSK)!!
        // Both fields are read directly from the JSON body the stub recorded for this kiosk.
        assertEquals("PREFLIGHT", beat.getString("state"))
        assertEquals("com.bribetec.kiosk", beat.getJSONObject("application").getString("package"))
    }
}
