/*
 * Renders the cart button text in a row: the configured "cart" label (default "View Cart"), the
 * item count and the formatted total.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
private fun RowScope.CartCheckoutLabel(cart: SnapshotStateList<CartLine>, config: MutableState<KioskConfig>) {
    val count = cart.sumOf { it.quantity }
    // Each line adds price times quantity, e.g. 250×2 plus 100×1 gives 600 for money.
    val total = cart.sumOf { it.price * it.quantity }
    Text("${config.value.label("cart", "View Cart")} · $count items · ${money(total)}")
}
