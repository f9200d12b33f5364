package com.bribetec.kiosk

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.bribetec.kiosk.stubs.AndroidKeyStoreStandIn
import com.bribetec.kiosk.stubs.StubBackend
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    companion object {
        private lateinit var stub: StubBackend
        private const val BASE = OperatorTest.BASE
        @JvmStatic @BeforeClass fun up() { stub = StubBackend().start() }
        @JvmStatic @AfterClass fun down() { stub.stop() }
    }
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The kiosk's POST creates a pending pairing, and approvePairing settles it in-process,
     * without HTTP. The claim by pairing id with the returned secret then gets the approved state,
     * which carries the token.
     */
    private fun pairedToken(): String = runBlocking {
        val p = KioskNetwork.json(BASE, "/pairings", "POST")
        stub.approvePairing(p.getString("pairingCode"))
        pairingRequest(BASE, "/pairings/${p.getString("pairingId")}", claimSecret = p.getString("pairingSecret")).getString("token")
    }

    /**
     * A menu passes only with both items and categories. A menu without categories, or a config
     * holding only a version, throws IllegalStateException.
     */
    @Test fun syncPayloadsWithoutTheirRequiredPartsAreRejected() {
        val menu = JSONObject().put("items", JSONArray()).put("categories", JSONArray())
        assertEquals(menu, validateSyncJson("/menu", menu))
        assertThrows(IllegalStateException::class.java) { validateSyncJson("/menu", JSONObject().put("items", JSONArray())) }
        assertThrows(IllegalStateException::class.java) { validateSyncJson("/config", JSONObject().put("version", 3)) }
    }

    @Test fun onlyTransientFailuresAreRetriedAndAtMostThreeTimes() = runBlocking {
        var calls = 0
        val waits = mutableListOf<Long>()
        // There are three attempts with two waits between them, 500 ms and then 1500 ms; no wait
        // follows the last failure.
        assertThrows(IOException::class.java) {
            runBlocking { boundedSyncRetry(backoff = { waits += it }) { calls++; throw IOException("down") } }
        }
        assertEquals(3, calls)
        assertEquals(listOf(500L, 1500L), waits)
        calls = 0
        // A 404 is not retried: one call, then the exception.
        assertThrows(KioskApiException::class.java) {
            runBlocking { boundedSyncRetry(backoff = {}) { calls++; throw KioskApiException(404, "NOT_FOUND") } }
        }
        assertEquals(1, calls)
        // calls is still 1 from the 404 case. The first attempt makes it 2 and throws 503, and the
        // retry makes it 3 and returns ok.
        assertEquals("ok", boundedSyncRetry(backoff = {}) { if (++calls < 3) throw KioskApiException(503, "BUSY"); "ok" })
    }

    @Test fun mediaWhoseHashOrSizeDiffersFromTheConfigIsRefusedAndTheRestMakesTheStartupReady() = runBlocking {
        // The stub computes each media entry's hash and bytes from its file. The loop below then
        // spoils the hash of back and the size of home, so exactly those two are refused and
        // missing from result.assets.
        val config = request(BASE, pairedToken(), "/config")
        val assets = config.getJSONObject("customerUi").getJSONArray("assets")
        (0 until assets.length()).map { assets.getJSONObject(it) }.forEach {
            if (it.getString("role") == "back") it.put("hash", "0".repeat(64))
            if (it.getString("role") == "home") it.put("bytes", it.getInt("bytes") + 1)
        }
        val result = KioskMediaCache.sync(context, KioskConfig(config))
        assertEquals(2, result.failed)
        assertEquals(setOf("logo", "background", "dineIn", "takeOut", "modeDineIn", "modeTakeOut", "imagePlaceholder"), result.assets.keys)
        assertEquals(listOf("attract-1", "attract-2"), result.entries.map { it.id })
        // readiness: a legacy config needs all nine roles and a playlist; a schema-1 appearance only the roles it names
        assertTrue(startupConfigReady(KioskConfig(config)))
        assertFalse(startupConfigReady(KioskConfig(JSONObject().put("theme", JSONObject()))))
        assertFalse(startupAssetsReady(result.assets, result.entries))
        // Using the logo file for back and home fills all nine roles. With the two playlist
        // entries the legacy check then passes, and it fails with an empty playlist.
        val all = result.assets + mapOf("back" to result.assets.getValue("logo"), "home" to result.assets.getValue("logo"))
        assertTrue(startupAssetsReady(all, result.entries))
        assertFalse(startupAssetsReady(all, emptyList()))
        val slides = JSONArray().put(JSONObject().put("enabled", true)).put(JSONObject().put("enabled", false))
        val platform = KioskConfig(JSONObject().put("presentation", JSONObject().put("appearance", JSONObject().put("schemaVersion", 1)
            .put("header", JSONObject().put("assetId", "a1")).put("attract", JSONObject().put("slides", slides)))))
        assertTrue(startupConfigReady(platform))
        // The logo with one entry for the single enabled slide is ready. Two entries, or no
        // assets, are not.
        assertTrue(startupAssetsReady(mapOf("logo" to result.assets.getValue("logo")), result.entries.take(1), platform))
        assertFalse(startupAssetsReady(mapOf("logo" to result.assets.getValue("logo")), result.entries, platform))
        assertFalse(startupAssetsReady(emptyMap(), result.entries.take(1), platform))
    }

    // NATIVE graphics, so that the image check decodes the file for real
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun aSchemaOneVideoSlideIsReadyWithoutBeingDecodedAsAnImage() {
        // 64 bytes of 0x01 do not decode as an image, so the assertion holds only if the video
        // entry is not decoded.
        val video = File.createTempFile("slide", ".mp4").apply { writeBytes(ByteArray(64) { 1 }) }
        val platform = KioskConfig(JSONObject().put("presentation", JSONObject().put("appearance", JSONObject().put("schemaVersion", 1)
            .put("attract", JSONObject().put("slides", JSONArray().put(JSONObject().put("enabled", true)))))))
        assertTrue(startupAssetsReady(emptyMap(), listOf(MediaEntry("v1", "video", video, 5)), platform))
    }

    @Test fun contentSyncedDuringACustomerSessionIsHeldBackInPending() = runBlocking {
        AndroidKeyStoreStandIn.install()
        try {
            val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
            val liveMenu = JSONObject().put("items", JSONArray().put(JSONObject()))
            val liveConfig = KioskConfig(JSONObject().put("version", 0))
            val menu = mutableStateOf<JSONObject?>(liveMenu)
            val config = mutableStateOf(liveConfig)
            val pendingMenu = mutableStateOf<JSONObject?>(null)
            val pendingConfig = mutableStateOf<KioskConfig?>(null)
            val pendingUi = mutableStateOf<MediaSyncResult?>(null)
            val media = mutableStateOf<List<MediaEntry>>(emptyList())
            val cart = mutableStateListOf(CartLine("i", "v", "Tea", 450, emptyList(), emptyList(), 1))
            syncAll(context, cart, prefs, CustomerAdmissionGate(), SyncDiagnostics(prefs), CoroutineScope(Dispatchers.IO), mutableStateOf(false), mutableStateOf(false),
                config, mutableStateOf(BASE), mutableStateOf(pairedToken()), menu, mutableStateOf(true), mutableStateOf("menu"), pendingMenu,
                ConnectivityController(context) {}, DeviceCredentialStore(context), mutableStateOf(""), media, mutableStateOf<Map<String, File>>(emptyMap()), pendingUi,
                pendingConfig, mutableStateOf(""), mutableStateOf(""), preflight = true)
            // === checks that the live menu and config are the very objects set before the sync
            // and that no media was applied. The stub's content lands in the pending states
            // instead (config version 1 against the live 0), while the menu is still written to
            // prefs.
            assertTrue(menu.value === liveMenu && config.value === liveConfig && media.value.isEmpty())
            assertTrue((pendingMenu.value?.getJSONArray("categories")?.length() ?: 0) > 0)
            assertEquals(1, JSONObject(pendingConfig.value!!.raw()).getInt("version"))
            assertEquals(2, pendingUi.value!!.entries.size)
            assertNotNull(prefs.getString("menu", null))
        } finally { AndroidKeyStoreStandIn.uninstall() }
    }

    @Test fun runtimeMigrationOnlyWhenIdleAndOnlyToTheTrustedPlatformOrigin() {
        // Only the welcome screen, with both identifiers empty and the flag false, allows a
        // migration. Any other screen, a set identifier or the flag refuses it.
        assertTrue(runtimeMigrationAllowed("welcome", "", "", false))
        assertFalse(runtimeMigrationAllowed("menu", "", "", false))
        assertFalse(runtimeMigrationAllowed("preflight", "chk-1", "", false))
        assertFalse(runtimeMigrationAllowed("preflight", "", "key-1", false))
        assertFalse(runtimeMigrationAllowed("welcome", "", "", true))
        val origin = "https://api.vendor.example"
        // Both origins must be identical, and the environment must be PRODUCTION. SANDBOX, a
        // different origin, or BASE as the trusted origin is refused, and so is a trailing slash,
        // even on both.
        assertTrue(trustedRuntimeTarget(origin, origin, "PRODUCTION"))
        assertFalse(trustedRuntimeTarget(origin, origin, "SANDBOX"))
        assertFalse(trustedRuntimeTarget(origin, "https://kiosk-api.example", "PRODUCTION"))
        assertFalse(trustedRuntimeTarget(BASE, origin, "PRODUCTION"))
        assertFalse(trustedRuntimeTarget(origin + "/", origin + "/", "PRODUCTION"))
    }
}
