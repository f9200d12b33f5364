/*
 * POSTs the cart to "/quote" as a "quote-preview" body with the dining value, reading the cart,
 * base, token and dining at each call.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal class QuotePreviewRequest(
    private val cart: SnapshotStateList<CartLine>,
    private val base: MutableState<String>,
    private val token: MutableState<String>,
    private val dining: MutableState<String>
) {
    suspend operator fun invoke(): JSONObject = request(
        base.value, token.value, "/quote", "POST", cartBody(cart, "quote-preview", dining.value)
    )
}
