/*
 * A no-argument callback that stores its item as the selected product and switches the screen to
 * "product".
 */
package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class SelectProduct(
    private val item: JSONObject,
    private val selected: MutableState<JSONObject?>,
    private val screen: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selected.value = item
        screen.value = "product"
    }
}
