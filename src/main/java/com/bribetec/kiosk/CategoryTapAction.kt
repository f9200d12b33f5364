/*
 * Turns a tap into onSelect with the category's "id", read at tap time.
 */
package com.bribetec.kiosk

import org.json.JSONObject

internal class CategoryTapAction(
    private val onSelect: (String) -> Unit,
    private val category: JSONObject
) : () -> Unit {
    override fun invoke() {
        onSelect(category.optString("id"))
    }
}
