/*
 * A no-argument callback that stores the given item as the selected product and then switches the
 * screen to "product".
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectProductAction(
    private val item: JSONObject,
    private val selected: MutableState<JSONObject?>,
    private val screen: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selected.value = item
        screen.value = "product"
    }
}
