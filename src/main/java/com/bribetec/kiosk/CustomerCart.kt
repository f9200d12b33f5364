/*
 * Renders a kiosk cart screen inside a column: a title, the dining mode, a scrolling list of cart
 * lines, and then, only when the cart has items, a price section and a pay button. The price
 * section has three states, chosen by quote and previewFinished. It shows a waiting message while
 * there is no quote and the preview has not finished. Once the preview has finished without a
 * quote, it shows a cached item estimate with a retry button. Otherwise it shows a breakdown read
 * from the quote JSON. Item callbacks turn a line back into its index before calling onQuantity or
 * onRemove.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Formats a whole number of cents as dollars with two decimals, so 1250 becomes "$12.50".
 * String.format uses the default locale, so the decimal separator can differ.
 */
internal fun amount(cents: Int): String = "$" + String.format("%.2f", cents / 100.0)

@Composable
fun ColumnScope.CustomerCart(
    cart: List<CartLine>, quote: JSONObject?, dining: String, config: KioskConfig,
    onQuantity: (Int, Int) -> Unit, onRemove: (Int) -> Unit, onPay: () -> Unit,
    payLabel: String? = null,
    previewFinished: Boolean = false,
    onRetry: () -> Unit = {},
) {
    CustomerPageTitle(config.label("yourCart", "Your Cart"), config = config)
    Text(config.label(if (dining == "FOR_HERE") "dineIn" else "takeOut", if (dining == "FOR_HERE") "Dine In" else "Take Out"), color = config.color("secondaryTextColor"))
    // weight(1f) gives the list the column's leftover height, so the totals and pay button below
    // it stay on screen.
    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The callbacks run indexOf when they are invoked, so they resolve to the index of the
        // first line in cart that equals the line passed in.
        itemsIndexed(cart) { index, _ ->
            CustomerCartItemContent(cart, config, { onRemove(cart.indexOf(it)) }, { line, quantity -> onQuantity(cart.indexOf(line), quantity) })(this, index)
        }
    }

    if (cart.isNotEmpty()) {
        if (quote == null) {
            // With no quote and an unfinished preview, only this message shows, and the pay button
            // below stays disabled.
            if (!previewFinished) {
                Text(
                    "Confirming current prices and tax…",
                    color = config.color("secondaryTextColor"),
                )
            } else {
                // No confirmed quote yet: show the cached estimate and let the customer retry
                CustomerContentPanel(Modifier.fillMaxWidth()) {
                    // The estimate covers items only; tax, fees and discounts are not part of it.
                    Text(
                        "Estimated item subtotal: ${amount(cachedMerchandiseSubtotal(cart))}",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "Tax, fees and final total will be confirmed before payment. " +
                            "You can continue choosing rewards and tips.",
                    )
                    OutlinedButton(onClick = onRetry) { Text("Retry confirmation") }
                }
            }
        } else {
            Card(colors = CardDefaults.cardColors(containerColor = config.color("cardColor"))) {
                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // optInt returns 0 for a missing or non-numeric key, so an absent subtotal
                        // prints "$0.00".
                        Text(config.label("subtotal", "Subtotal")); Text(amount(quote.optInt("subtotal")))
                    }
                    // The discount row appears only for a positive value and carries a minus sign,
                    // so 300 shows "−$3.00".
                    if (quote.optInt("discount") > 0) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(config.label("discount", "Discount")); Text("−" + amount(quote.optInt("discount")))
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(config.label("tax", "Tax")); Text(amount(quote.optInt("tax")))
                    }
                    if (quote.optInt("fee") > 0) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // When the quote has no feeName, the fee row is labelled "Kiosk Fee".
                            Text(quote.optString("feeName", "Kiosk Fee")); Text(amount(quote.optInt("fee")))
                        }
                    }
                    HorizontalDivider()
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(config.label("total", "Total"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text(amount(quote.optInt("total")), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        }
        // Pay is enabled by a confirmed quote or by a finished preview, so the customer can go
        // ahead on the estimate alone.
        CustomerPrimaryButton(onPay, Modifier.fillMaxWidth(), enabled = quote != null || previewFinished) {
            // A non-null payLabel takes priority over the configured label.
            Text(payLabel ?: config.label("pay", "Pay on card terminal"))
        }
    }
}
