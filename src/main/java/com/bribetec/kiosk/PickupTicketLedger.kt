package com.bribetec.kiosk

import android.content.SharedPreferences

internal class PickupTicketLedger(private val prefs: SharedPreferences) {
  // Marks a checkout once so its ticket is only claimed a single time.
  fun claim(ticket: PickupTicket, enabled: Boolean): Boolean = synchronized(claimLock) {
    // Any stored value blocks later claims, so a DISABLED claim also prevents one for the same
    // checkout.
    val key = "auto.${ticket.checkout}"
    if (prefs.contains(key)) {
      return false
    }
    check(
      prefs.edit()
        .putString("lastTicket", ticket.json())
        .putString(key, if (enabled) "ATTEMPTED" else "DISABLED")
        .commit(),
    ) { "Cannot persist print guard" }
    return true
  }

  companion object {
    /**
     * Shared by all instances, so claims are serialized process-wide.
     */
    private val claimLock = Any()
  }
}
