/*
 * Builds the cart button text from the configured "cart" label (default "View Cart"), the total
 * quantity and the total price.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.bribetec.kiosk.KioskConfig
import com.bribetec.kiosk.money

@Composable
fun RowScope.CartButtonLabel(
    cart: SnapshotStateList<CartLine>,
    configState: MutableState<KioskConfig>
) {
    // Lines of 2×350 and 1×200 give "3 items" and money(900).
    Text(configState.value.label("cart", "View Cart") + " · ${cart.sumOf { it.quantity }} items · ${money(cart.sumOf { it.price * it.quantity })}")
}
