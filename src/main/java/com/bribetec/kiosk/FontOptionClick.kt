package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Click handler used by each font item in the dropdown menu.
 */
internal class FontOptionClick(
    private val font: JSONObject,
    private val fontIdState: MutableState<String>,
    private val fontNameState: MutableState<String>,
    private val dropdownExpandedState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * getString throws JSONException on a missing key; if only "family" is missing, the id has
     * already changed.
     */
    override fun invoke() {
        fontIdState.value = font.getString("id")
        fontNameState.value = font.getString("family")
        dropdownExpandedState.value = false
    }
}
