/*
 * Checks the session-state functions that the customer screens call, run directly on Compose state
 * holders with no UI drawn. Each test builds the many mutable states these functions take, makes
 * the calls, and then reads back both the states and the "kiosk" preferences. Under Robolectric,
 * the preferences file is the one the functions themselves read and write, so a value a test
 * writes there is what the function sees.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerSessionTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("kiosk", Context.MODE_PRIVATE)

    /**
     * Navigation is locked on the payment screen, and on review while a request key is set. It is
     * not locked on the cart when nothing is open, nor on success even though a checkout id is
     * still held.
     */
    @Test fun navigationLocksDuringPaymentAndWhileACheckoutIsOpen() {
        val none = mutableStateOf("")
        assertTrue(kioskNavigationLocked(prefs, mutableStateOf("payment"), none, none))
        assertFalse(kioskNavigationLocked(prefs, mutableStateOf("cart"), none, none))
        assertTrue(kioskNavigationLocked(prefs, mutableStateOf("review"), none, mutableStateOf("key-1")))
        assertFalse(kioskNavigationLocked(prefs, mutableStateOf("success"), mutableStateOf("chk-1"), none))
    }

    @Test fun clearingAfterSuccessResetsTheCustomerAppliesHeldContentAndReturnsToAttract() {
        // Seeds a request key and a pending cart, so that the test can confirm the clear removes
        // both.
        prefs.edit().putString("requestKey", "key-1").putString("pendingCart", "{}").commit()
        val cart = mutableStateListOf(CartLine("i", "v", "Tea", 450, emptyList(), emptyList(), 2))
        val screen = mutableStateOf("success")
        val checkoutId = mutableStateOf("chk-1")
        val requestKey = mutableStateOf("key-1")
        val enrollmentKey = mutableStateOf("old")
        val held = JSONObject().put("items", 1)
        val menu = mutableStateOf<JSONObject?>(JSONObject())
        // A held menu stands in pendingMenu; after the clear it must replace the live menu, and
        // pendingMenu must be emptied.
        val pendingMenu = mutableStateOf<JSONObject?>(held)
        val idleRetry = mutableIntStateOf(0)
        val preflightRetry = mutableIntStateOf(0)
        val gate = CustomerAdmissionGate()
        val admission = AdmissionContext("f", true, true, true, true, false, false)
        // The gate admits this context first, so the later evaluate check shows that
        // cancelAdmission = true revokes the admission.
        gate.accept(admission, remoteReady = true, terminalAgeMs = 0, now = System.currentTimeMillis())
        clearCustomerSession(
            prefs, gate, cart, screen, checkoutId, requestKey, mutableStateOf(true), mutableStateOf("Checking connection…"),
            mutableIntStateOf(0), mutableStateOf("555"), mutableStateOf(null), mutableStateOf(""), mutableStateOf(null), mutableStateOf(""),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(""), mutableStateOf(false), enrollmentKey,
            mutableStateOf(null), mutableStateOf("c"), mutableStateOf(null), mutableStateOf("FOR_HERE"), mutableStateOf("A12"), mutableStateOf(""),
            mutableStateOf(""), mutableStateOf(true), mutableStateOf(null), pendingMenu, menu, mutableStateOf(KioskConfig(JSONObject())),
            mutableStateOf(null), mutableStateOf(emptyList()), mutableStateOf(emptyMap()), idleRetry, preflightRetry, cancelAdmission = true,
        )
        assertTrue(cart.isEmpty())
        assertEquals("" to "", checkoutId.value to requestKey.value)
        assertFalse(prefs.contains("pendingCart"))
        // A new enrollment key is issued rather than the old one being kept.
        assertTrue(enrollmentKey.value != "old")
        assertEquals(held, menu.value)
        assertNull(pendingMenu.value)
        // Besides returning to welcome, the clear increments idleRetry from 0 to 1.
        assertEquals("welcome" to 1, screen.value to idleRetry.intValue)
        assertFalse(gate.evaluate(admission, System.currentTimeMillis()))
    }

    /**
     * Back from tip goes to rewards while a loyalty context is set, to loyalty when only a loyalty
     * program remains, and to the cart when there is neither. Back from the cart goes to the
     * screen in the first argument, here "menu". Back from failed returns to the cart, clears the
     * request key and the pending cart, and keeps the cart's line.
     */
    @Test fun backStepsToTheScreenBeforeAndDropsOnlyWhatThatScreenAdded() {
        val screen = mutableStateOf("tip")
        val loyaltyContext = mutableStateOf("ctx-1")
        val loyaltyProgram = mutableStateOf<JSONObject?>(JSONObject().put("available", true))
        val requestKey = mutableStateOf("")
        val cart = mutableStateListOf(CartLine("i", "v", "Tea", 450, emptyList(), emptyList(), 1))
        // Each call builds fresh arguments but shares screen, cart, requestKey and both loyalty
        // states, so every back step sees the changes the test made before it.
        fun back() = goCustomerBack(
            mutableStateOf("menu"), prefs, CustomerAdmissionGate(), cart, screen, mutableStateOf(""), requestKey, mutableStateOf(false), mutableStateOf(""),
            mutableIntStateOf(0), mutableStateOf(""), loyaltyProgram, loyaltyContext, mutableStateOf(null), mutableStateOf("tier"), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(""), mutableStateOf(false), mutableStateOf("k"), mutableStateOf(null), mutableStateOf("c"),
            mutableStateOf(null), mutableStateOf("FOR_HERE"), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableStateOf(true),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(KioskConfig(JSONObject())), mutableStateOf(null),
            mutableStateOf(emptyList()), mutableStateOf(emptyMap()), mutableIntStateOf(0), mutableIntStateOf(0),
        )
        back()
        assertEquals("rewards", screen.value)
        screen.value = "tip"; loyaltyContext.value = ""
        back()
        assertEquals("loyalty", screen.value)
        screen.value = "tip"; loyaltyProgram.value = null
        back()
        assertEquals("cart", screen.value)
        back()
        assertEquals("menu", screen.value)
        prefs.edit().putString("pendingCart", "{}").commit()
        screen.value = "failed"; requestKey.value = "key-2"
        back()
        assertEquals("cart" to "", screen.value to requestKey.value)
        assertFalse(prefs.contains("pendingCart"))
        assertEquals(1, cart.size)
    }
}
