/*
 * Runs a cart load under a ten-second timeout, returning null on expiry, and totals price times
 * quantity per line.
 */
package com.bribetec.kiosk

import kotlinx.coroutines.withTimeoutOrNull

const val CART_QUOTE_TIMEOUT_MS = 10_000L

suspend fun <T : Any> boundedCartPreview(load: suspend () -> T): T? =
    withTimeoutOrNull(CART_QUOTE_TIMEOUT_MS) { load() }

fun cachedMerchandiseSubtotal(cart: List<CartLine>): Int =
    cart.sumOf { it.price * it.quantity }
