/*
 * Draws the kiosk's customer-facing checkout screens: loyalty phone lookup, the join prompt,
 * reward redemption, tip choice, order review and the loyalty summary after payment. Most screens
 * are ColumnScope extensions that read server JSON objects and report choices only through
 * callbacks, so the caller owns phone, busy, message and quote state and decides which screen
 * comes next. A null JSON argument means data is still loading and shows a waiting state instead.
 * The tip screen is the one that keeps its own state, and it turns the customer's pick into a
 * small JSON selection. Choice buttons across the screens share the styling in
 * CustomerChoiceButton.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal

import org.json.JSONObject

/**
 * Shows a spinner until the program JSON arrives, then reads terminology.other as the plural name
 * for points. Continue needs a non-blank phone and a screen that is not busy, while Skip only
 * needs the screen not to be busy.
 */
@Composable
internal fun ColumnScope.LoyaltyIdentification(
    program: JSONObject?,
    phone: String,
    onPhone: (String) -> Unit,
    busy: Boolean,
    message: String,
    onContinue: () -> Unit,
    onSkip: () -> Unit,
) {
    if (program == null) {
        Text("Checking the loyalty program…")
        CircularProgressIndicator()
        return
    }
    // org.json getJSONObject and getString throw if terminology or its other key is missing, so
    // the program object must carry both.
    val other = program.getJSONObject("terminology").getString("other")
    CustomerPageTitle("Earn $other in our loyalty program")
    OutlinedTextField(
        phone,
        onPhone,
        Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("Phone number") },
        supportingText = { Text("We use this number to find your rewards account.") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    )
    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
    // A weighted Spacer takes the leftover column height, which pushes the two buttons to the
    // bottom; this is why the screen is a ColumnScope extension.
    Spacer(Modifier.weight(1f))
    CustomerChoiceButton(onContinue, Modifier.fillMaxWidth().heightIn(min = 84.dp), !busy && phone.isNotBlank()) {
        Text("Continue")
    }
    CustomerChoiceButton(onSkip, Modifier.fillMaxWidth().heightIn(min = 84.dp), !busy) {
        Text("Skip loyalty")
    }
}

@Composable
internal fun ColumnScope.LoyaltyJoin(
    terminology: String,
    busy: Boolean,
    message: String,
    onJoin: () -> Unit,
    onSkip: () -> Unit,
) {
    CustomerPageTitle("Join our loyalty program?")
    CustomerContentPanel(Modifier.fillMaxWidth()) {
        Text("Earn ${terminology} on eligible purchases.", fontSize = 26.sp)
    }
    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
    Spacer(Modifier.weight(1f))
    CustomerChoiceButton(onJoin, Modifier.fillMaxWidth().heightIn(min = 84.dp), !busy) { Text("Join") }
    CustomerChoiceButton(onSkip, Modifier.fillMaxWidth().heightIn(min = 84.dp), !busy) { Text("Skip") }
}

/**
 * With null data it shows either the message or a loading spinner, never both, so an error while
 * loading appears without a spinner. With data it shows the balance and one button per reward. The
 * skip button has no enabled flag and stays usable in every state.
 */
@Composable
internal fun ColumnScope.LoyaltyRewards(
    data: JSONObject?,
    message: String,
    onRedeem: (String) -> Unit,
    onSkip: () -> Unit,
) {
    CustomerPageTitle("Rewards")
    if (data == null) {
        Text(message.ifBlank { "Checking your rewards…" })
        if (message.isBlank()) CircularProgressIndicator()
    } else {
        val balance = data.getInt("balance")
        val terminology = data.getJSONObject("terminology")
        CustomerContentPanel(Modifier.fillMaxWidth()) {
            // The plural key depends on the balance: 1 uses "one", while 0 or 5 use "other".
            Text(
                "You have $balance ${terminology.getString(if (balance == 1) "one" else "other")}",
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // A weight plus verticalScroll keeps a long reward list scrolling inside the leftover
        // space, so the skip button below stays on screen.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val rewards = data.getJSONArray("rewards")
            repeat(rewards.length()) { index ->
                val reward = rewards.getJSONObject(index)
                // The reward id is read when the button is clicked and passed to onRedeem; the
                // caller performs the redemption.
                CustomerChoiceButton(
                    { onRedeem(reward.getString("id")) },
                    Modifier.fillMaxWidth().heightIn(min = 84.dp),
                ) {
                    Text("Redeem: ${reward.getString("name")} · ${reward.getInt("points")} ${terminology.getString("other")}")
                }
            }
            if (rewards.length() == 0) Text("No reward is available for this order.")
        }
    }
    // The message only repeats here when data is present, because with null data it was already
    // shown as the main text above.
    if (message.isNotBlank() && data != null) {
        Text(message, color = MaterialTheme.colorScheme.error)
    }
    CustomerChoiceButton(onSkip, Modifier.fillMaxWidth().heightIn(min = 84.dp)) {
        Text("Place without this reward")
    }
}

/**
 * Emits a selection of type NONE, PERCENT with a percent value, or CUSTOM with an amount in cents;
 * the tip is computed elsewhere. The custom toggle and typed amount are remembered across
 * recompositions.
 */
@Composable
internal fun ColumnScope.CustomerTip(onChoose: (JSONObject) -> Unit) {
    var custom by remember { mutableStateOf(false) }
    var amount by remember { mutableStateOf("") }
    CustomerPageTitle("Add a tip?")
    Text("Percentage tips use the discounted merchandise amount before tax.")
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        CustomerChoiceButton({ onChoose(JSONObject().put("type", "NONE")) }, Modifier.fillMaxWidth().heightIn(min = 96.dp)) {
            Text("No tip")
        }
        listOf(10, 15, 20).forEach { percent ->
            CustomerChoiceButton(
                { onChoose(JSONObject().put("type", "PERCENT").put("percent", percent)) },
                Modifier.fillMaxWidth().heightIn(min = 96.dp),
            ) { Text("$percent%", fontSize = 42.sp, fontWeight = FontWeight.Bold) }
        }
        // Toggling only hides the field, so a typed amount is kept when the field is shown again.
        CustomerChoiceButton({ custom = !custom }, Modifier.fillMaxWidth().heightIn(min = 96.dp)) { Text("Custom dollar tip") }
        if (custom) {
            OutlinedTextField(
                amount,
                { amount = it },
                Modifier.fillMaxWidth(),
                label = { Text("Tip amount") },
                supportingText = { Text("Enter an amount in dollars.") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // This is re-parsed on every recomposition. For example, "12.5" gives 1250 and
            // "12.345" gives null, which disables the button, so the emitted amount is always a
            // parsed value.
            val cents = customTipCents(amount)
            CustomerPrimaryButton(
                { onChoose(JSONObject().put("type", "CUSTOM").put("amount", cents)) },
                Modifier.fillMaxWidth().heightIn(min = 84.dp),
                enabled = cents != null,
            ) { Text("Use custom tip") }
        }
    }
}

/**
 * Lists the cart lines, then the quote's breakdown and total. With no quote it shows a spinner,
 * or, if a message is set, the error and a retry button. Pay is enabled only for a quote whose
 * total is above zero.
 */
@Composable
internal fun ColumnScope.CheckoutReview(
    quote: JSONObject?,
    cart: List<CartLine>,
    message: String,
    onPay: () -> Unit,
    onRetry: () -> Unit = {},
) {
    CustomerContentPanel(Modifier.weight(1f).fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            CustomerPageTitle("Confirm your order", fontSize = 40.sp)
            cart.forEach { line ->
                Text("${line.quantity} × ${line.name}", fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                if (line.modifierNames.isNotEmpty()) {
                    Text(
                        line.modifierNames.joinToString(" · "),
                        fontSize = 21.sp,
                        lineHeight = 27.sp,
                    )
                }
            }
            // Rows are Subtotal, Discount and Tax, then a fee row only when fee is above zero,
            // then Tip. optInt gives 0 for a missing fee, so that row is dropped, and feeName
            // falls back to "Kiosk Fee". Every other key is read with getInt and must exist. A
            // discount of 250 shows as "−$2.50".
            if (quote != null) {
                listOf(
                    "Subtotal" to "subtotal",
                    "Discount" to "discount",
                    "Tax" to "tax",
                ).plus(if (quote.optInt("fee") > 0) listOf(quote.optString("feeName", "Kiosk Fee") to "fee") else emptyList())
                    .plus(listOf("Tip" to "tip")).forEach { (label, key) ->
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text(label, Modifier.weight(1f).padding(end = 16.dp), fontSize = 26.sp)
                            Text(
                                "${if (key == "discount") "−" else ""}${checkoutMoney(quote.getInt(key))}",
                                fontSize = 26.sp,
                            )
                        }
                    }
                HorizontalDivider()
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                    Text("Total", fontSize = 36.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "${checkoutMoney(quote.getInt("total"))} ${quote.getString("currency")}",
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else if (message.isBlank()) {
                Text("Confirming Square total…")
                CircularProgressIndicator()
            }
            if (message.isNotBlank()) {
                Text(message, color = MaterialTheme.colorScheme.error)
            }
            if (quote == null && message.isNotBlank()) {
                OutlinedButton(onClick = onRetry) { Text("Confirm total again") }
            }
        }
    }
    // optInt returns 0 for a missing total, which also leaves Pay disabled.
    CustomerPrimaryButton(onPay, Modifier.fillMaxWidth(), enabled = quote != null && quote.optInt("total") > 0) {
        Text("Pay with Square Terminal")
    }
}

/**
 * Draws nothing for null data and only a pending note unless state is DONE. Without terminology it
 * stops there. isNull is true for both a missing key and a JSON null, so earned and balance each
 * show only when present.
 */
@Composable
internal fun LoyaltySuccess(data: JSONObject?) {
    if (data == null) return
    if (data.optString("state") != "DONE") {
        Text("Your rewards are being updated. Your payment is complete.")
        return
    }
    val terminology = data.optJSONObject("terminology") ?: return
    if (!data.isNull("earned")) {
        val earned = data.getInt("earned")
        Text(
            "You earned $earned ${terminology.getString(if (earned == 1) "one" else "other")}",
            style = MaterialTheme.typography.titleLarge,
        )
    }
    if (!data.isNull("balance")) {
        val balance = data.getInt("balance")
        Text(
            "Your balance: $balance ${terminology.getString(if (balance == 1) "one" else "other")}",
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

// Parses a dollar amount with up to two decimals into cents; null unless it is between 0 and 10000 cents.
internal fun customTipCents(text: String): Int? {
    // The whole text must be 1 to 3 digits with an optional 1 or 2 decimals, so signs, commas,
    // spaces and a leading dot are rejected.
    if (!Regex("""[0-9]{1,3}(\.[0-9]{1,2})?""").matches(text)) return null
    // The range check caps the tip at 10000 cents: "100" gives 10000 and passes, while "100.01"
    // gives 10001 and becomes null. Scaling by 100 leaves no fraction after at most two decimals,
    // so intValueExact succeeds here.
    return runCatching { text.toBigDecimal().multiply(BigDecimal(100)).intValueExact() }.getOrNull()
        ?.takeIf { it in 0..10_000 }
}

/**
 * Formats cents as dollars with two decimals, so 1999 becomes "$19.99" and 5 becomes "$0.05".
 */
private fun checkoutMoney(cents: Int) = "$${"%.2f".format(cents / 100.0)}"

/**
 * Wraps OutlinedButton with a fixed rounded shape, border color, white container and a grey
 * disabled container. Content gets a 28sp SemiBold titleLarge style through ProvideTextStyle,
 * which Text inside inherits unless it sets its own size, like the 42sp tip percentages.
 */
@Composable
internal fun CustomerChoiceButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    val border = BorderStroke(1.dp, Color(0xFFE4A06C))
    val colors = ButtonDefaults.outlinedButtonColors(
        containerColor = Color.White,
        contentColor = Color(0xFF252525),
        disabledContainerColor = Color(0xFFEDEDED),
    )
    OutlinedButton(
        onClick,
        modifier,
        enabled,
        shape = shape,
        colors = colors,
        border = border,
        contentPadding = PaddingValues(16.dp),
    ) {
        ProvideTextStyle(
            MaterialTheme.typography.titleLarge.copy(
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
            )
        ) {
            content()
        }
    }
}
