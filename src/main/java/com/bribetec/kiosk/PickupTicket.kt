/*
 * Converts a pickup ticket to a JSON string and back; the time defaults to the creation moment in
 * epoch milliseconds.
 */
package com.bribetec.kiosk

import org.json.JSONObject

internal data class PickupTicket(
  val checkout: String,
  val number: String,
  val device: String,
  val time: Long = System.currentTimeMillis(),
) {
  fun json() = JSONObject()
    .put("checkout", checkout)
    .put("number", number)
    .put("device", device)
    .put("time", time)
    .toString()

  companion object {
    // Throws JSONException if any of the four fields is missing or has the wrong type.
    fun parse(s: String) = JSONObject(s).run {
      PickupTicket(getString("checkout"), getString("number"), getString("device"), getLong("time"))
    }
  }
}
