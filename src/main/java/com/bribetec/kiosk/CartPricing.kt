/*
 * Re-prices cart lines against the current menu and formats cent amounts as dollars.
 */
package com.bribetec.kiosk

import org.json.JSONObject

/**
 * Each line's price becomes variation amount plus selected modifier amounts, for example 450 + 50
 * + 0 = 500; quantity is not multiplied in. Any missing product, variation, base price or modifier
 * throws with a message for the customer.
 */
internal fun refreshedCartPrices(cart: List<CartLine>, menu: JSONObject): List<CartLine> {
    val array = menu.getJSONArray("items")
    val products = (0 until array.length()).map(array::getJSONObject)
    return cart.map { line ->
        val product = products.firstOrNull { it.optString("id") == line.item }
            ?: throw IllegalStateException("Product is no longer available. Please review the cart.")
        val variations = product.getJSONArray("variations")
        val variation = (0 until variations.length()).map(variations::getJSONObject)
            .firstOrNull { it.optString("id") == line.variation }
            ?: throw IllegalStateException("Selected size is no longer available. Please review the cart.")
        val modifierLists = product.optJSONArray("modifierLists")
        val modifiers = linkedMapOf<String, JSONObject>()
        if (modifierLists != null) for (i in 0 until modifierLists.length()) {
            val list = modifierLists.getJSONObject(i).getJSONArray("modifiers")
            // Modifiers from all lists share one map, so a repeated id keeps the later list's
            // entry.
            for (j in 0 until list.length()) list.getJSONObject(j).let { modifiers[it.getString("id")] = it }
        }
        val base = variation.optJSONObject("price")?.getInt("amount")
            ?: throw IllegalStateException("Product price is unavailable. Please review the cart.")
        val added = line.modifiers.sumOf { id ->
            (modifiers[id] ?: throw IllegalStateException("Selected option is no longer available. Please review the cart."))
                .optJSONObject("price")?.optInt("amount") ?: 0
        }
        line.copy(price = base + added)
    }
}

/**
 * Divides by 100 and rounds to two places, so 1250 becomes "$12.50".
 */
fun money(cents: Int) = "$" + "%.2f".format(cents / 100.0)
