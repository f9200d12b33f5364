/*
 * Supplies the kiosk's customer-facing Compose pieces: a rounded content panel filled with the
 * operator's configured panel color at the configured opacity, a large primary button colored from
 * the current customer config, and a pickup-ticket notice shown inside that panel. The opacity and
 * color are read from the config's JSON as needed, and the panel chooses its text color from how
 * light that fill would look.
 */
package com.bribetec.kiosk

import android.graphics.Color as AndroidColor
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * A missing surfaceOpacity gives the operator's contentPanel opacity (0-100, default 60) as a
 * fraction; NaN or infinite values are dropped to 0.60 before clamping. For example, 1.5 becomes 1.0.
 */
internal fun KioskConfig.panelOpacity(): Float =
    platformAppearance()
        .optDouble("surfaceOpacity", (JSONObject(raw()).optJSONObject("customerAppearance")?.optJSONObject("contentPanel")?.optDouble("opacity", 60.0) ?: 60.0) / 100)
        .takeIf { it.isFinite() }
        ?.coerceIn(0.0, 1.0)
        ?.toFloat()
        ?: 0.60f

/**
 * Reads customerAppearance.contentPanel.color; a missing object, missing key or unparseable string
 * all end as white.
 */
internal fun KioskConfig.panelColor(): Color {
    val colorValue = JSONObject(raw())
        .optJSONObject("customerAppearance")
        ?.optJSONObject("contentPanel")
        ?.optString("color", "#FFFFFF")
        ?: "#FFFFFF"
    // Fall back to white when the configured color can't be parsed.
    val baseColor = runCatching { Color(AndroidColor.parseColor(colorValue)) }
        .getOrDefault(Color.White)
    // The alpha is replaced by panelOpacity, so any alpha written in the color string is ignored;
    // for example, "#000000" with opacity 60 gives black at alpha 0.6.
    return baseColor.copy(alpha = panelOpacity())
}

@Composable
internal fun CustomerPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // Button colors are looked up by key on the config from the composition local, so this button
    // must be composed where that local holds the kiosk's config.
    val appearance = LocalCustomerConfig.current
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 128.dp),
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = appearance.color("buttonBackgroundColor"),
            contentColor = appearance.color("buttonTextColor")
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)
    ) {
        // Any Text in content picks up this 32sp semibold centered style unless it sets its own.
        ProvideTextStyle(
            MaterialTheme.typography.titleLarge.copy(
                fontSize = 32.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 38.sp
            ),
            content = { content() }
        )
    }
}

@Composable
internal fun CustomerContentPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    val appearance = LocalCustomerConfig.current
    val panelColor = appearance.panelColor()
    // The panel is translucent, so its color is blended over white to estimate what is seen behind
    // the text. For example, black at alpha 0.6 over white gives a gray of 0.4 per channel.
    val backgroundEstimate = panelColor.compositeOver(Color.White)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = panelColor,
        contentColor = if (backgroundEstimate.luminance() < 0.18f) {
            Color.White
        } else {
            Color(0xFF202020)
        },
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content
        )
    }
}

/**
 * Only "SENT" and "ERROR_OR_UNCERTAIN" yield a message, and only the error message includes
 * orderNumber; any other result gives null.
 */
internal fun pickupNotice(result: String, orderNumber: String): String? =
    when (result) {
        "SENT" -> "Please take your pickup ticket\nfrom the printer below the screen."
        "ERROR_OR_UNCERTAIN" -> "Your pickup ticket could not be printed.\n" +
            "Please remember your order number $orderNumber."
        else -> null
    }

@Composable
internal fun PickupTicketNotice(result: String, orderNumber: String) {
    val message = pickupNotice(result, orderNumber)
    // When pickupNotice returns null, nothing is composed, not even an empty panel.
    if (message != null) {
        CustomerContentPanel(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 28.sp,
                textAlign = TextAlign.Center,
                lineHeight = 34.sp
            )
        }
    }
}
