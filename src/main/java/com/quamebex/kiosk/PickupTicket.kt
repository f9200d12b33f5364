/*
 * Pickup ticket record that round-trips through a JSON string: json writes the four fields under
 * their property names, and parse reads them back, throwing JSONException if any key is missing.
 */
package com.quamebex.kiosk

import org.json.JSONException
import org.json.JSONObject

data class PickupTicket(
    val checkout: String,
    val number: String,
    val device: String,
    val time: Long = System.currentTimeMillis()
) {
    @Throws(JSONException::class)
    fun json(): String = JSONObject()
        .put("checkout", checkout)
        .put("number", number)
        .put("device", device)
        .put("time", time)
        .toString()

    companion object {
        fun parse(s: String) = JSONObject(s).let {
            PickupTicket(
                it.getString("checkout"),
                it.getString("number"),
                it.getString("device"),
                it.getLong("time")
            )
        }
    }
}
