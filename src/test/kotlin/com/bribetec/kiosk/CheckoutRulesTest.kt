/*
 * Exercises checkout helpers as plain functions, with suspend lambdas in place of the network
 * calls so each test can record what was sent or posted. Robolectric supplies the Android context
 * whose SharedPreferences the ticket ledger needs. The fixtures id and none are shared by the
 * quote, payment and dispatch tests.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the checkout jobs rest on: the custom tip's range, modifier min/max, recovery by request key, one ticket per checkout,
// and what the platform's quote and payment inputs refuse and when its financial call goes out (J47).
@RunWith(RobolectricTestRunner::class)
class CheckoutRulesTest {
    /**
     * Dollar strings become cents: "2.5" gives 250 and "100.00" gives 10000, while "100.01", ".5"
     * and the empty string give null.
     */
    @Test fun customTipIsCentsUpToOneHundredDollars() {
        assertEquals(listOf(250, 10000, null, null, null), listOf("2.5", "100.00", "100.01", ".5", "").map(::customTipCents))
    }

    @Test fun modifierPicksStopAtTheMaximumAndARadioReplaces() {
        val toppings = listOf("pearls", "jelly", "foam")
        // With the maximum of 2 already reached, a third pick leaves the list unchanged.
        assertEquals(listOf("pearls", "jelly"), toggleModifier(listOf("pearls", "jelly"), "foam", toppings, 2))
        // With a maximum of 1 in the group full/half, choosing half drops full and appends half,
        // keeping picks from outside the group.
        assertEquals(listOf("pearls", "half"), toggleModifier(listOf("full", "pearls"), "half", listOf("full", "half"), 1))
        // Picking an already chosen modifier removes it.
        assertEquals(listOf("jelly"), toggleModifier(listOf("pearls", "jelly"), "pearls", toppings, 2))
    }

    @Test fun recoveryReplaysTheSavedCartOnlyWhenTheRequestIsUnknownOrStillCreating() = runBlocking {
        val saved = JSONObject().put("requestKey", "k1")
        val missing: suspend (String) -> JSONObject = { throw KioskApiException(404, "REQUEST_NOT_FOUND") }
        val posted = mutableListOf<JSONObject>()
        val post: suspend (JSONObject) -> JSONObject = { posted += it; JSONObject().put("id", "c1") }
        // A 404 lookup replays the saved cart; with no saved cart the 404 is rethrown.
        assertEquals("c1", recoverCheckout("k1", saved, missing, post).getString("id"))
        assertEquals(404, assertThrows(KioskApiException::class.java) { runBlocking { recoverCheckout("k1", null, missing, post) } }.statusCode)
        // A request still in CREATING_ORDER is replayed too, while one with an id and state
        // PENDING is returned as found, so the post list ends with exactly two replays.
        assertEquals("c1", recoverCheckout("k1", saved, { JSONObject().put("state", "CREATING_ORDER") }, post).getString("id"))
        assertEquals("c2", recoverCheckout("k1", saved, { JSONObject().put("id", "c2").put("state", "PENDING") }, post).getString("id"))
        assertEquals(listOf(saved, saved), posted)
    }

    @Test fun aTicketIsClaimedOncePerCheckout() {
        val ledger = PickupTicketLedger(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("kiosk", Context.MODE_PRIVATE))
        // The second claim for checkout c1 returns false; a different checkout returns true again.
        assertEquals(listOf(true, false, true), listOf(PickupTicket("c1", "K-101", "Front"), PickupTicket("c1", "K-101", "Front"), PickupTicket("c2", "K-102", "Front")).map { ledger.claim(it, true) })
    }

    /**
     * Lowercase UUID; its uppercase form is refused by both input builders.
     */
    private val id = "5d0c6a1e-2b3f-4c7d-9e8a-1f2b3c4d5e6f"
    private val none = JSONObject().put("type", "NONE")

    @Test fun nativeQuoteInputRefusesMalformedIdsCartsDiningAndTips() {
        val config = JSONObject().put("presentation", JSONObject().put("catalogRevisionId", "cat-1").put("revisionId", "pres-1"))
        val tea = CartLine("item-tea", "var-tea-regular", "Milk tea", 450, listOf("pearls"), listOf("Pearls"), 2)
        fun quote(requestId: String = id, cart: List<CartLine> = listOf(tea), dining: String = "FOR_HERE", tip: JSONObject = none) = nativeQuoteInput(requestId, id, config, cart, dining, tip)
        // FOR_HERE is sent as DINE_IN, and the two presentation revisions map to revisionId and
        // presentationId.
        assertEquals("DINE_IN cat-1 pres-1", quote().run { "${getString("diningMode")} ${getString("revisionId")} ${getString("presentationId")}" })
        val refused = listOf(
            { quote(requestId = id.uppercase()) }, { quote(cart = emptyList()) }, { quote(cart = List(51) { tea }) },
            { quote(cart = listOf(tea.copy(quantity = 21))) }, { quote(cart = listOf(tea.copy(modifiers = listOf("pearls", "pearls")))) },
            { quote(dining = "DELIVERY") }, { quote(tip = JSONObject().put("type", "PERCENT").put("percent", 12)) },
            { quote(tip = JSONObject().put("type", "PERCENT").put("percent", 10).put("amountMinor", 100)) },
            { quote(tip = JSONObject().put("type", "CUSTOM").put("amountMinor", 10001)) }, { quote(tip = JSONObject().put("type", "ROUND_UP")) })
        // Collects the indices of cases that did not throw, so a failure names which refusal
        // slipped through.
        assertEquals(emptyList<Int>(), refused.indices.filter { runCatching(refused[it]).isSuccess })
    }

    @Test fun nativePaymentInputRefusesMalformedIdsAndLeavesTheQuotedSelectionAlone() {
        val selection = JSONObject().put("requestId", "quote-request").put("diningMode", "TAKEOUT")
        val payment = nativePaymentInput(id, id, selection)
        // The payment cart keeps only diningMode, and the caller's selection still holds its
        // requestId.
        assertEquals(listOf("diningMode"), payment.getJSONObject("cart").keys().asSequence().toList())
        assertEquals("quote-request", selection.getString("requestId"))
        assertThrows(IllegalArgumentException::class.java) { nativePaymentInput("quote-1", id, selection) }
        assertThrows(IllegalArgumentException::class.java) { nativePaymentInput(id, id.uppercase(), selection) }
    }

    @Test fun financialCallGoesOutOnlyForAPaymentReadyProductionKiosk() = runBlocking {
        val ready = JSONObject().put("paymentReady", true).put("runtimeEnvironment", "PRODUCTION").put("provider", JSONObject().put("environment", "production")).put("kioskId", id)
        val credential = "c".repeat(43)
        val sent = mutableListOf<String>()
        val send: suspend (String, JSONObject, Map<String, String>) -> JSONObject = { path, _, headers -> sent += "$path ${headers["Authorization"]}"; JSONObject() }
        nativeFinancialDispatch(ready, credential, "order-quote", none, send)
        assertEquals(listOf("/v1/device/kiosks/$id/order-quote Bearer $credential"), sent)
        val refused = listOf(
            JSONObject(ready.toString()).put("paymentReady", false) to "order-quote", JSONObject(ready.toString()).put("mode", "PRODUCTION_PREPARATION") to "payment",
            JSONObject(ready.toString()).put("runtimeEnvironment", "STAGING") to "payment", ready to "refund")
        refused.forEach { (config, operation) -> assertTrue(runCatching { nativeFinancialDispatch(config, credential, operation, none, send) }.isFailure) }
        // The five-character credential "short" is refused as well.
        assertTrue(runCatching { nativeFinancialDispatch(ready, "short", "payment", none, send) }.isFailure)
        // Only the first, accepted dispatch reached send; every refused call failed before
        // sending.
        assertEquals(1, sent.size)
    }
}
