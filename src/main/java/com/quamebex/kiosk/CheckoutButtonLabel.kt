/*
 * Builds the checkout button text from the configured "cart" label (default "View Cart"), the
 * summed quantity and the summed price.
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
fun RowScope.CheckoutButtonLabel(
    cart: SnapshotStateList<CartLine>,
    configState: MutableState<KioskConfig>
) {
    // An empty cart gives "0 items" and money(0).
    Text(configState.value.label("cart", "View Cart") + " · ${cart.sumOf { it.quantity }} items · ${money(cart.sumOf { it.price * it.quantity })}")
}
