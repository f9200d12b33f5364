/*
 * Bounds a cart preview load with a ten-second timeout and computes a merchandise subtotal from
 * cached cart lines.
 */
package com.quamebex.kiosk

import kotlinx.coroutines.withTimeoutOrNull

internal const val CART_QUOTE_TIMEOUT_MS = 10_000L

/**
 * T is non-null, so a null result can only mean the load timed out.
 */
internal suspend fun <T : Any> boundedCartPreview(load: suspend () -> T): T? =
    withTimeoutOrNull(CART_QUOTE_TIMEOUT_MS) { load() }

/**
 * Sums price times quantity per line; an empty cart gives 0.
 */
internal fun cachedMerchandiseSubtotal(cart: List<CartLine>): Int =
    cart.sumOf { it.price * it.quantity }
