/*
 * Holds one cart entry: item, variation and modifier ids, names, unit price, quantity.
 */
package com.bribetec.kiosk

data class CartLine(
    val item: String,
    val variation: String,
    val name: String,
    val price: Int,
    val modifiers: List<String>,
    val modifierNames: List<String>,
    val quantity: Int,
)
