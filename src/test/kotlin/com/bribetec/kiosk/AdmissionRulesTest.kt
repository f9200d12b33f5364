package com.bribetec.kiosk

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdmissionRulesTest {
    private val ready = AdmissionContext("f1", true, true, true, true, false, false)

    @Before fun keystore() = AndroidKeyStoreStandIn.install()
    @After fun noKeystore() = AndroidKeyStoreStandIn.uninstall()

    @Test fun admissionHoldsOnlyForTheAcceptedContextWhileFresh() {
        val gate = CustomerAdmissionGate()
        // Nothing has been accepted yet, so the gate refuses.
        assertFalse(gate.evaluate(ready, 1_000))
        gate.accept(ready, remoteReady = true, terminalAgeMs = 100_000, now = 1_000)
        assertTrue(gate.evaluate(ready, 15_000))
        // The terminal status was 100 s old, so the admission ends 20 s after it was accepted.
        assertFalse(gate.evaluate(ready, 21_000))
        // Copies that differ from the accepted context in one property no longer match it.
        assertFalse(gate.evaluate(ready.copy(fingerprint = "f2"), 2_000))
        assertFalse(gate.evaluate(ready.copy(unresolved = true), 2_000))
        // A later accept with remoteReady false takes over, so the earlier admission no longer
        // holds.
        gate.accept(ready, remoteReady = false, terminalAgeMs = 0, now = 3_000)
        assertFalse(gate.evaluate(ready, 4_000))
        // customerEntryPermitted allows "STAGING" only when testArmed is true.
        assertTrue(customerEntryPermitted("STAGING", testArmed = true))
        assertFalse(customerEntryPermitted("STAGING", testArmed = false))
    }

    @Test fun refusedCredentialIsDroppedButARejectedRequestKeepsAdmission() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = DeviceCredentialStore(context)
        store.save("device-token")
        val gate = CustomerAdmissionGate()
        val connectivity = ConnectivityController(context) {}
        val token = mutableStateOf("device-token")
        val screen = mutableStateOf("operator")
        gate.accept(ready, true, 0, System.currentTimeMillis())
        // 409 DUPLICATE_ORDER_PREFIX leaves the admission standing; 401 UNAUTHORIZED ends it,
        // clears the token, moves the screen to "setup" and empties the stored credential.
        observedAdmissionFailure(gate, connectivity, store, token, mutableStateOf(false), screen, KioskApiException(409, "DUPLICATE_ORDER_PREFIX"))
        assertTrue(gate.evaluate(ready, System.currentTimeMillis()))
        observedAdmissionFailure(gate, connectivity, store, token, mutableStateOf(false), screen, KioskApiException(401, "UNAUTHORIZED"))
        assertFalse(gate.evaluate(ready, System.currentTimeMillis()))
        assertEquals("" to "setup", token.value to screen.value)
        assertEquals("", store.read())
        connectivity.dispose()
    }
}
