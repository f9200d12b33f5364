/*
 * Immutable value describing one cart line with its selected modifiers and quantity.
 */
package com.quamebex.kiosk

data class CartLine(
    val item: String,
    val variation: String,
    val name: String,
    val price: Int,
    val modifiers: List<String>,
    val modifierNames: List<String>,
    val quantity: Int
)
