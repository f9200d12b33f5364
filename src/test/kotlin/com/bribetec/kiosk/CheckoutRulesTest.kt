package com.bribetec.kiosk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the checkout jobs rest on: the custom tip's range, modifier min/max, recovery by request key, one ticket per checkout.
@RunWith(RobolectricTestRunner::class)
class CheckoutRulesTest {
    @Test fun customTipIsCentsUpToOneHundredDollars() {
        assertEquals(listOf(250, 10000, null, null, null), listOf("2.5", "100.00", "100.01", ".5", "").map(::customTipCents))
    }

    @Test fun modifierPicksStopAtTheMaximumAndARadioReplaces() {
        val toppings = listOf("pearls", "jelly", "foam")
        assertEquals(listOf("pearls", "jelly"), toggleModifier(listOf("pearls", "jelly"), "foam", toppings, 2))
        assertEquals(listOf("pearls", "half"), toggleModifier(listOf("full", "pearls"), "half", listOf("full", "half"), 1))
        assertEquals(listOf("jelly"), toggleModifier(listOf("pearls", "jelly"), "pearls", toppings, 2))
    }

    @Test fun recoveryReplaysTheSavedCartOnlyWhenTheRequestIsUnknownOrStillCreating() = runBlocking {
        val saved = JSONObject().put("requestKey", "k1")
        val missing: suspend (String) -> JSONObject = { throw KioskApiException(404, "REQUEST_NOT_FOUND") }
        val posted = mutableListOf<JSONObject>()
        val post: suspend (JSONObject) -> JSONObject = { posted += it; JSONObject().put("id", "c1") }
        assertEquals("c1", recoverCheckout("k1", saved, missing, post).getString("id"))
        assertEquals(404, assertThrows(KioskApiException::class.java) { runBlocking { recoverCheckout("k1", null, missing, post) } }.statusCode)
        assertEquals("c1", recoverCheckout("k1", saved, { JSONObject().put("state", "CREATING_ORDER") }, post).getString("id"))
        assertEquals("c2", recoverCheckout("k1", saved, { JSONObject().put("id", "c2").put("state", "PENDING") }, post).getString("id"))
        assertEquals(listOf(saved, saved), posted)
    }

    @Test fun aTicketIsClaimedOncePerCheckout() {
        val ledger = PickupTicketLedger(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("kiosk", Context.MODE_PRIVATE))
        assertEquals(listOf(true, false, true), listOf(PickupTicket("c1", "K-101", "Front"), PickupTicket("c1", "K-101", "Front"), PickupTicket("c2", "K-102", "Front")).map { ledger.claim(it, true) })
    }
}
