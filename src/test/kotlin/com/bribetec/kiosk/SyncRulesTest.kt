package com.bribetec.kiosk

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    @Test fun syncPayloadsWithoutTheirRequiredPartsAreRejected() {
        val menu = JSONObject().put("items", JSONArray()).put("categories", JSONArray())
        assertEquals(menu, validateSyncJson("/menu", menu))
        assertThrows(IllegalStateException::class.java) { validateSyncJson("/menu", JSONObject().put("items", JSONArray())) }
        assertThrows(IllegalStateException::class.java) { validateSyncJson("/config", JSONObject().put("version", 3)) }
    }

    @Test fun onlyTransientFailuresAreRetriedAndAtMostThreeTimes() = runBlocking {
        var calls = 0
        val waits = mutableListOf<Long>()
        assertThrows(IOException::class.java) {
            runBlocking { boundedSyncRetry(backoff = { waits += it }) { calls++; throw IOException("down") } }
        }
        assertEquals(3, calls)
        assertEquals(listOf(500L, 1500L), waits)
        calls = 0
        assertThrows(KioskApiException::class.java) {
            runBlocking { boundedSyncRetry(backoff = {}) { calls++; throw KioskApiException(404, "NOT_FOUND") } }
        }
        assertEquals(1, calls)
        assertEquals("ok", boundedSyncRetry(backoff = {}) { if (++calls < 3) throw KioskApiException(503, "BUSY"); "ok" })
    }
}
