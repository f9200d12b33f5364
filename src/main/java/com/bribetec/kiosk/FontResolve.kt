/*
 * Resolves a font id by POSTing {"id": id} to /fonts/resolve and returning the reply unchanged.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class FontResolve(
    private val base: MutableState<String>,
    private val token: MutableState<String>,
) {
    suspend operator fun invoke(id: String): JSONObject = request(
        base.value, 
        token.value, 
        "/fonts/resolve",
        "POST", 
        JSONObject().put("id", id))
}
