/*
 * Compose screens for the kiosk checkout flow: finding a loyalty account by phone, joining the
 * program, redeeming a reward, choosing a tip, reviewing the quoted order and showing loyalty
 * results after payment. The screens render JSONObject data supplied by the caller and report
 * choices only through callbacks, so navigation and network work stay outside. Only the tip screen
 * keeps its own state, for custom entry. Tip choices go out as JSON objects whose "type" is NONE,
 * PERCENT or CUSTOM. Loyalty wording picks the "one" or "other" form from a terminology object by
 * count.
 */
package com.bribetec.kiosk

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal

import org.json.JSONObject

// Parses a typed dollar amount into cents; null when malformed or outside 0..10000 cents.
fun customTipCents(text: String): Int? {
    // Accepts one to three whole digits and, optionally, one or two decimals, so "12.5" passes
    // while "", "-1", "1." and "1234" fail before any parsing.
    if (!Regex("[0-9]{1,3}(\\.[0-9]{1,2})?").matches(text)) return null
    // BigDecimal keeps the decimal exact, so "12.5" becomes 1250 cents with no float rounding; any
    // exception is turned into null, and takeIf caps the result at 10000, so "100.00" gives 10000
    // while "100.01" gives null.
    return runCatching { BigDecimal(text).multiply(BigDecimal(100)).intValueExact() }.getOrNull()?.takeIf { amount -> amount in 0..10_000 }
}

/**
 * Divides cents by 100 and prints two decimals, so 1250 becomes "$12.50" and 5 becomes "$0.05".
 */
private fun checkoutMoney(cents: Int) = "$" + String.format("%.2f", cents / 100.0)

/**
 * While loyalty is null it shows only a spinner and returns; once loaded, Continue needs a
 * non-blank phone and no request in flight, while skipping only needs no request in flight.
 */
@Composable
fun ColumnScope.LoyaltyIdentification(loyalty: JSONObject?, phone: String, onPhone: (String) -> Unit, busy: Boolean, message: String, onContinue: () -> Unit, onSkip: () -> Unit) {
    if (loyalty == null) {
        Text("Checking the loyalty program…")
        CircularProgressIndicator()
        return
    }
    // getJSONObject and getString throw if "terminology" or its "other" form is absent, so the
    // caller must supply both.
    val terms = loyalty.getJSONObject("terminology")
    CustomerPageTitle("Earn ${terms.getString("other")} in our loyalty program")
    OutlinedTextField(value = phone, onValueChange = onPhone, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Phone number") }, supportingText = { Text("Enter the phone number on your account") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
    // The weighted spacer takes the leftover height in the parent Column, pinning the buttons to
    // the bottom; this is why these screens are ColumnScope extensions.
    Spacer(Modifier.weight(1f))
    CustomerChoiceButton(onContinue, Modifier.fillMaxWidth().heightIn(min = 84.dp), enabled = !busy && phone.isNotBlank()) { Text("Continue", fontSize = 30.sp, fontWeight = FontWeight.SemiBold) }
    CustomerChoiceButton(onSkip, Modifier.fillMaxWidth().heightIn(min = 84.dp), enabled = !busy) {
        Text("Continue without an account", fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Both buttons are disabled together while busy, so a join request cannot be sent twice or skipped
 * mid-flight.
 */
@Composable
fun ColumnScope.LoyaltyJoin(terminology: String, busy: Boolean, message: String, onJoin: () -> Unit, onSkip: () -> Unit) {
    CustomerPageTitle("Join our loyalty program?")
    CustomerContentPanel(Modifier.fillMaxWidth()) { Text("Earn $terminology on eligible purchases.", fontSize = 26.sp) }
    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
    Spacer(Modifier.weight(1f))
    CustomerChoiceButton(onJoin, Modifier.fillMaxWidth().heightIn(min = 84.dp), enabled = !busy) { Text("Join", fontSize = 30.sp, fontWeight = FontWeight.SemiBold) }
    CustomerChoiceButton(onSkip, Modifier.fillMaxWidth().heightIn(min = 84.dp), enabled = !busy) { Text("Continue without joining", fontSize = 30.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Covers three states: loading (null loyalty, blank message), load failure (null loyalty, message
 * set) and a loaded balance with its reward list.
 */
@Composable
fun ColumnScope.LoyaltyRewards(loyalty: JSONObject?, message: String, onRedeem: (String) -> Unit, onSkip: () -> Unit) {
    CustomerPageTitle("Rewards")
    if (loyalty == null) {
        // With no loyalty data the message takes the place of the loading text, and the spinner is
        // dropped once a message exists.
        Text(message.ifBlank { "Checking your rewards…" })
        if (message.isBlank()) CircularProgressIndicator()
    } else {
        val balance = loyalty.getInt("balance")
        val terms = loyalty.getJSONObject("terminology")
        CustomerContentPanel(Modifier.fillMaxWidth()) {
            // The count selects the form, so a balance of 1 reads with "one" and 0 or 5 read with
            // "other".
            Text("You have $balance ${terms.getString(if (balance == 1) "one" else "other")}", fontSize = 32.sp, fontWeight = FontWeight.Bold)
        }
        val rewards = loyalty.getJSONArray("rewards")
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            for (i in 0 until rewards.length()) {
                val reward = rewards.getJSONObject(i)
                // Each button captures its own reward's id for onRedeem; these buttons have no
                // busy flag and stay enabled.
                CustomerChoiceButton({ onRedeem(reward.getString("id")) }, Modifier.fillMaxWidth().heightIn(min = 84.dp)) {
                    Text("Redeem: ${reward.getString("name")} · ${reward.getInt("points")} ${terms.getString("other")}")
                }
            }
            // An empty rewards array still leaves the skip button below as the way forward.
            if (rewards.length() == 0) Text("No reward is available for this order.")
        }
    }
    // Restricted to loaded data because the null case already printed the message above, which
    // would otherwise appear twice.
    if (message.isNotBlank() && loyalty != null) Text(message, color = MaterialTheme.colorScheme.error)
    CustomerChoiceButton(onSkip, Modifier.fillMaxWidth().heightIn(min = 84.dp)) { Text("Continue without a reward", fontSize = 30.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * customOpen and custom are remembered, so they survive recomposition but start over whenever this
 * screen leaves composition.
 */
@Composable
fun ColumnScope.CustomerTip(onChoose: (JSONObject) -> Unit) {
    var customOpen by remember { mutableStateOf(false) }
    var custom by remember { mutableStateOf("") }
    CustomerPageTitle("Add a tip?")
    // Describes the base the caller applies to the percentage; the screen only sends the percent.
    Text("Percentage tips use the discounted merchandise amount before tax.")
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        CustomerChoiceButton({ onChoose(JSONObject().put("type", "NONE")) }, Modifier.fillMaxWidth().heightIn(min = 96.dp)) {
            Text("None", fontSize = 42.sp, fontWeight = FontWeight.Bold)
        }
        for (percent in listOf(10, 15, 20)) {
            CustomerChoiceButton({ onChoose(JSONObject().put("type", "PERCENT").put("percent", percent)) }, Modifier.fillMaxWidth().heightIn(min = 96.dp)) {
                Text("$percent%", fontSize = 42.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Toggling hides the field without clearing it, so reopening shows the earlier entry.
        CustomerChoiceButton({ customOpen = !customOpen }, Modifier.fillMaxWidth().heightIn(min = 96.dp)) {
            Text("Enter tip", fontSize = 38.sp, fontWeight = FontWeight.Bold)
        }
        if (customOpen) {
            OutlinedTextField(custom, { custom = it }, Modifier.fillMaxWidth(), label = { Text("Tip amount") }, supportingText = { Text("Up to \$100.00") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            // Re-parsed on every keystroke: "5" gives 500 cents and enables the button, while
            // "abc" or "150" gives null and disables it.
            val cents = customTipCents(custom)
            CustomerPrimaryButton({ onChoose(JSONObject().put("type", "CUSTOM").put("amount", cents)) }, Modifier.fillMaxWidth().heightIn(min = 84.dp), enabled = cents != null) {
                Text("Use custom tip", fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Lists the cart lines, then, once a quote arrives, its cents breakdown and total; with no quote
 * it shows a spinner, or the error and a retry button when message is set.
 */
@Composable
fun ColumnScope.CheckoutReview(quote: JSONObject?, cart: List<CartLine>, message: String, onPay: () -> Unit, onRetry: () -> Unit = {}) {
    CustomerContentPanel(Modifier.weight(1f).fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            CustomerPageTitle("Confirm your order", fontSize = 40.sp)
            for (line in cart) {
                Text("${line.quantity} × ${line.name}", fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                if (line.modifierNames.isNotEmpty()) Text(line.modifierNames.joinToString(" · "), fontSize = 21.sp, lineHeight = 27.sp)
            }
            if (quote != null) {
                // Rows run Subtotal, Discount, Tax, an optional fee, then Tip; the fee row appears
                // only for a positive fee and falls back to the label "Kiosk Fee", while getInt
                // throws if any other key is missing.
                listOf("Subtotal" to "subtotal", "Discount" to "discount", "Tax" to "tax")
                    .plus(if (quote.optInt("fee") > 0) listOf(quote.optString("feeName", "Kiosk Fee") to "fee") else emptyList())
                    .plus("Tip" to "tip")
                    .forEach { (label, key) ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(label, Modifier.weight(1f).padding(end = 16.dp), fontSize = 26.sp)
                            // Only the discount gets a leading minus sign, so 300 shows as
                            // "−$3.00".
                            Text((if (key == "discount") "−" else "") + checkoutMoney(quote.getInt(key)), fontSize = 26.sp)
                        }
                    }
                HorizontalDivider()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Total", fontSize = 36.sp, fontWeight = FontWeight.Bold)
                    Text(checkoutMoney(quote.getInt("total")) + " " + quote.getString("currency"), fontSize = 36.sp, fontWeight = FontWeight.Bold)
                }
            } else if (message.isBlank()) {
                Text("Confirming Square total…")
                CircularProgressIndicator()
            }
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
            // Retry is offered only when the quote failed, not beside a quote that loaded with a
            // message.
            if (quote == null && message.isNotBlank()) OutlinedButton(onRetry) { Text("Retry Square quote", fontSize = 30.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
    // optInt yields 0 for a missing total, so payment stays disabled without a quote and for a
    // zero total.
    CustomerPrimaryButton(onPay, Modifier.fillMaxWidth(), enabled = quote != null && quote.optInt("total") > 0) { Text("Continue to payment", fontSize = 30.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Shows nothing without data, only a pending notice when state is not "DONE", and nothing when
 * terminology is absent; earned and balance each show only when present and not JSON null.
 */
@Composable
fun LoyaltySuccess(loyalty: JSONObject?) {
    if (loyalty == null) return
    if (loyalty.optString("state") != "DONE") {
        Text("Your rewards are being updated. Your payment is complete.")
        return
    }
    val terms = loyalty.optJSONObject("terminology") ?: return
    if (!loyalty.isNull("earned")) {
        val earned = loyalty.getInt("earned")
        Text("You earned $earned ${terms.getString(if (earned == 1) "one" else "other")}", style = MaterialTheme.typography.titleLarge)
    }
    if (!loyalty.isNull("balance")) {
        val balance = loyalty.getInt("balance")
        Text("Your balance: $balance ${terms.getString(if (balance == 1) "one" else "other")}", style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * White outlined button with a grey disabled fill; ProvideTextStyle sets the default text style
 * for content, and a Text that passes its own fontSize overrides it.
 */
@Composable
fun CustomerChoiceButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = Color(0xFF252525), disabledContainerColor = Color(0xFFEDEDED)),
        border = BorderStroke(1.dp, Color(0xFFE4A06C)),
        contentPadding = PaddingValues(16.dp)
    ) {
        ProvideTextStyle(MaterialTheme.typography.titleLarge.copy(fontSize = 28.sp, fontWeight = FontWeight.SemiBold)) { content() }
    }
}
