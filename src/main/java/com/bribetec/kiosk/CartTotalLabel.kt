package com.bribetec.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
private fun RowScope.CartTotalLabel(cart: SnapshotStateList<CartLine>, config: MutableState<KioskConfig>) {
    val count = cart.sumOf { it.quantity }
    // Line total is price times quantity: 2 at 350 plus 1 at 100 gives 800.
    val total = cart.sumOf { it.price * it.quantity }
    Text("${config.value.label("cart", "View Cart")} · $count items · ${money(total)}")
}
