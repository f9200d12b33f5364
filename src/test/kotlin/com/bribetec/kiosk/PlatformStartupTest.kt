package com.bribetec.kiosk

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The last-known-good copy that startup falls back to (restoreCachedPresentation) and that media collection keeps.
@RunWith(RobolectricTestRunner::class)
class PlatformStartupTest {
    companion object {
        private lateinit var stub: StubBackend
        @JvmStatic @BeforeClass fun up() { AndroidKeyStoreStandIn.install(); stub = StubBackend().start() }
        @JvmStatic @AfterClass fun down() { stub.stop(); AndroidKeyStoreStandIn.uninstall() }
    }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)

    /**
     * Every argument except prefs, the base URL and the token is a throwaway holder, so the test
     * can observe only what syncAll writes to prefs; runBlocking waits for syncAll itself to
     * return before any assertion reads prefs.
     */
    private fun sync(token: String) = runBlocking {
        syncAll(context, mutableStateListOf(), prefs, CustomerAdmissionGate(), SyncDiagnostics(prefs), CoroutineScope(Dispatchers.IO), mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(KioskConfig(JSONObject())), mutableStateOf(OperatorTest.BASE), mutableStateOf(token), mutableStateOf(null), mutableStateOf(false), mutableStateOf("welcome"), mutableStateOf(null),
            ConnectivityController(context) {}, DeviceCredentialStore(context), mutableStateOf(""), mutableStateOf(emptyList()), mutableStateOf<Map<String, File>>(emptyMap()), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(""), mutableStateOf(""), preflight = true)
    }

    @Test fun onlyAFullyGoodSyncReplacesTheLastKnownGoodConfigAndMenu() {
        // Pairs through the stub: it creates a pairing, approves its code on the stub side, then
        // claims it with the returned secret to get the device token.
        val token = runBlocking {
            val p = KioskNetwork.json(OperatorTest.BASE, "/pairings", "POST")
            stub.approvePairing(p.getString("pairingCode"))
            pairingRequest(OperatorTest.BASE, "/pairings/${p.getString("pairingId")}", claimSecret = p.getString("pairingSecret")).getString("token")
        }
        sync(token)
        // After the good sync the last-known-good strings equal the live ones; the config copy is
        // kept to compare against after the second sync.
        val config = prefs.getString("lastKnownGoodConfig", null)
        assertEquals(prefs.getString("config", null), config)
        assertEquals(prefs.getString("menu", null), prefs.getString("lastKnownGoodMenu", null))
        // a refused credential fails the catalog and config: the last good copy stays
        sync("revoked")
        assertEquals(config, prefs.getString("lastKnownGoodConfig", null))
    }
}
