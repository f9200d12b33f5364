/*
 * Reprices each cart line against the menu JSON by finding its product by id in "items", then its
 * variation by id, then every selected modifier across all of that product's modifier lists. Any
 * missing product, variation, base price or selected modifier throws an IllegalStateException with
 * a customer-facing message. One stale line therefore aborts the whole repricing rather than
 * returning a partly updated cart.
 */
package com.quamebex.kiosk

import org.json.JSONArray
import org.json.JSONObject

internal fun refreshedCartPrices(cart: List<com.quamebex.kiosk.CartLine>, menu: JSONObject): List<com.quamebex.kiosk.CartLine> {
    val products = menu.getJSONArray("items")
    return cart.map { line ->
        val product = (0 until products.length()).map(products::getJSONObject)
            .firstOrNull { it.optString("id") == line.item }
            ?: error("Product is no longer available. Please review the cart.")
        val variation = product.getJSONArray("variations").let { variations ->
            (0 until variations.length()).map { variations.getJSONObject(it) }
                .firstOrNull { it.optString("id") == line.variation }
                ?: error("Selected size is no longer available. Please review the cart.")
        }
        // All lists are merged into one id map, so a duplicate modifier id keeps the last entry;
        // without "modifierLists" the map is empty and any selected modifier fails below.
        val modifiers = product.optJSONArray("modifierLists")?.let { lists ->
            buildMap {
                for (listIndex in 0 until lists.length()) {
                    val modifiers = lists.getJSONObject(listIndex).getJSONArray("modifiers")
                    for (index in 0 until modifiers.length()) {
                        modifiers.getJSONObject(index).also { put(it.getString("id"), it) }
                    }
                }
            }
        }.orEmpty()
        val base = variation.optJSONObject("price")?.getInt("amount") ?: error("Product price is unavailable. Please review the cart.")
        // Unpriced modifiers add 0, e.g. base 450 with modifiers priced 50 and none gives 500.
        val uplift = line.modifiers.sumOf { modifierId ->
            (modifiers[modifierId] ?: error("Selected option is no longer available. Please review the cart."))
                .optJSONObject("price")?.optInt("amount") ?: 0
        }
        line.copy(price = base + uplift)
    }
}
