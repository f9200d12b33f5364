/*
 * Reads the customer appearance section of the kiosk configuration's raw JSON to style a
 * translucent content panel, and provides large touch-sized button and panel composables for the
 * customer screen. CustomerContentPanel gets its fill from panelColor, which takes its alpha from
 * panelOpacity, then picks dark or white text from that fill. PickupTicketNotice turns a print
 * result into a message and shows it inside such a panel.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bribetec.kiosk.KioskConfig
import org.json.JSONObject

/**
 * Opacity is a percentage. A missing section or field gives 60, and out-of-range values are
 * clamped, so 150 becomes 100 and then 1.0f.
 */
fun KioskConfig.panelOpacity(): Float {
    val root = JSONObject(raw()).optJSONObject("customerAppearance")
    return root?.optJSONObject("contentPanel")
        ?.optInt("opacity", 60)
        ?.coerceIn(0, 100)
        ?.div(100f)
        ?: 0.60f
}

/**
 * The raw JSON is parsed here and again inside panelOpacity, so each call reads the configuration
 * twice. Any alpha written in the hex string is replaced by the configured opacity.
 */
fun KioskConfig.panelColor(): Color {
    val hex = JSONObject(raw())
        .optJSONObject("customerAppearance")
        ?.optJSONObject("contentPanel")
        ?.optString("color", "#FFFFFF")
        ?: "#FFFFFF"
    // An unparsable color falls back to white
    return runCatching {
        Color(android.graphics.Color.parseColor(hex))
    }.getOrDefault(Color.White).copy(alpha = panelOpacity())
}

@Composable
fun CustomerPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // Both button colors are looked up by key on the current customer config, so the button
    // follows whatever that config supplies.
    val theme = LocalCustomerConfig.current
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 128.dp),
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = theme.color("buttonBackgroundColor"),
            contentColor = theme.color("buttonTextColor")
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)
    ) {
        // Text inside the button inherits this style unless the content sets its own.
        ProvideTextStyle(
            MaterialTheme.typography.titleLarge.copy(
                fontSize = 32.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 38.sp
            )
        ) {
            content()
        }
    }
}

@Composable
fun CustomerContentPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    val theme = LocalCustomerConfig.current
    // This runs on every recomposition and re-reads the JSON each time.
    val color = theme.panelColor()
    // Text color is chosen by the panel's luminance as seen over white
    val contentColor =
        if (color.compositeOver(Color.White).luminance() < 0.18f) Color.White else Color(0xFF202020)
    // For example, black at 60% composited over white gives a grey of 0.4, with a linear luminance
    // of about 0.13, so the text is white. Any white panel gives dark text. The real backdrop
    // behind the panel is not considered.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = color,
        contentColor = contentColor
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

/**
 * Only these two result strings produce text. Any other value, including an empty one, returns
 * null.
 */
internal fun pickupNotice(result: String, orderNumber: String) = when (result) {
    "SENT" ->
        "Please take your pickup ticket\nfrom the printer below the screen."
    "ERROR_OR_UNCERTAIN" ->
        "Your pickup ticket could not be printed.\nPlease remember your order number $orderNumber."
    else -> null
}

@Composable
fun PickupTicketNotice(result: String, orderNumber: String) {
    // A null message renders nothing, not even an empty panel.
    pickupNotice(result, orderNumber)?.let { message ->
        CustomerContentPanel(Modifier.fillMaxWidth()) {
            Text(
                message,
                Modifier.fillMaxWidth(),
                fontSize = 28.sp,
                lineHeight = 34.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
