package com.quamebex.kiosk

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import org.json.JSONArray
import org.json.JSONObject

private suspend fun request(base: String, token: String, path: String, method: String = "GET", body: JSONObject? = null) = KioskNetwork.json(base, path, method, body, mapOf("Authorization" to "Bearer $token"))
/**
 * A blank claim secret sends no headers at all, so X-Pairing-Secret is never sent empty.
 */
private suspend fun pairingRequest(base: String, path: String, method: String = "GET", claimSecret: String = "") = KioskNetwork.json(base, path, method, null, if (claimSecret.isBlank()) emptyMap() else mapOf("X-Pairing-Secret" to claimSecret))
/**
 * Every element must be an object; org.json throws JSONException otherwise.
 */
private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
private fun JSONArray.objectsOrStrings() = (0 until length()).map { getString(it) }
/**
 * Each line sends its cart price as expectedUnitAmount, alongside the request key and dining
 * choice.
 */
private fun cartBody(cart: List<CartLine>, key: String, dining: String) = JSONObject()
    .put("requestKey", key)
    .put("dining", dining)
    .put("lines", JSONArray().apply { cart.forEach { put(JSONObject().put("variationId", it.variation).put("quantity", it.quantity).put("modifierIds", JSONArray(it.modifiers)).put("expectedUnitAmount", it.price)) } })
@Composable
private fun SquareImage(url: String, modifier: Modifier = Modifier) = KioskImage(url, modifier, ContentScale.Crop)
