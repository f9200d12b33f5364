/*
 * Shows a centred minus button, the current count and a plus button, which step a quantity state
 * owned by the caller by one per tap.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ProductConfiguratorQuantityStepper(
    private val quantity: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Quantity stays within 1..20
            OutlinedButton(onClick = { if (quantity.intValue > 1) quantity.intValue = quantity.intValue - 1 }, content = productConfiguratorMinusContent)
            // Reading intValue here subscribes the text to the state, so each tap redraws the
            // number.
            Text(quantity.intValue.toString(), modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
            // Each button checks only its own bound. At 20 a plus tap does nothing, while a value
            // set outside the range elsewhere, such as 25, is not clamped but can still be stepped
            // down.
            OutlinedButton(onClick = { if (quantity.intValue < 20) quantity.intValue = quantity.intValue + 1 }, content = productConfiguratorPlusContent)
        }
    }
}
