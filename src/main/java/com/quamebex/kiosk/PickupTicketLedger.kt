/*
 * Records each checkout's print attempt at most once in SharedPreferences, and also saves the
 * ticket under lastTicket.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import org.json.JSONException

class PickupTicketLedger(private val prefs: SharedPreferences) {
    companion object {
        private val claimLock = Any()
    }

    @Throws(JSONException::class)
    fun claim(ticket: PickupTicket, enabled: Boolean): Boolean {
        // The lock is shared by every ledger instance, so within this process two claims for one
        // checkout cannot both find the key absent.
        synchronized(claimLock) {
            val key = "auto.${ticket.checkout}"
            if (prefs.contains(key)) return false
            val stored = prefs.edit()
                .putString("lastTicket", ticket.json())
                .putString(key, if (enabled) "ATTEMPTED" else "DISABLED")
                .commit()
            check(stored) { "Cannot persist print guard" }
            return true
        }
    }
}
