/*
 * Draws the kiosk's top header from the available width, the brand config and the current dining
 * mode. Unless both the back and home callbacks are given, it shows only a tappable brand title.
 * Otherwise it lays out a logo, a row of back and home image buttons, and an optional dining-mode
 * badge. Each image is looked up by key in LocalCustomerAssets and falls back to a bundled
 * drawable when the key is absent. Tapping the brand title or the logo calls onOperator, and
 * navigationEnabled turns both navigation buttons on or off together.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.bribetec.kiosk.KioskConfig
import com.bribetec.kiosk.LocalCustomerAssets

@Composable
fun KioskHeader(
    config: KioskConfig,
    dining: String?,
    onBack: (() -> Unit)? = null,
    onHome: (() -> Unit)? = null,
    navigationEnabled: Boolean = true,
    onOperator: () -> Unit
) {
    // Passing only one of onBack or onHome counts as no navigation, so the plain title layout is
    // drawn.
    val hasNavigation = onBack != null && onHome != null
    if (!hasNavigation) {
        Box(
            modifier = Modifier.fillMaxWidth().height(64.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                config.label("brand", "Sample Tea Shop"),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .clickable(onClick = onOperator)
                    .padding(vertical = 8.dp)
                    .testTag("brand-label"),
                color = config.color("primaryColor"),
                fontSize = 28.sp,
                fontFamily = FontFamily(Font(R.font.dusha_v5))
            )
        }
        // The early return keeps the navigation layout below from also being composed.
        return
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Widths under 500dp get 88dp buttons and wider ones get 120dp. The logo is four thirds of
        // that size, about 117.3dp or 160dp.
        val buttonSize = if (maxWidth < 500.dp) 88.dp else 120.dp
        val logoSize = buttonSize * (4f / 3f)
        // Stack the logo above the navigation row when they don't fit side by side
        val stackHeader = maxWidth < buttonSize * (16f / 3f) + 16.dp
        // When stacked, the logo sits on top and the 120dp buttons sit below a 16dp gap, for
        // example 160 + 120 + 16 = 296dp. Otherwise the header is exactly as tall as the logo.
        val headerHeight = if (stackHeader) logoSize + buttonSize + 16.dp else logoSize
        Box(
            modifier = Modifier.fillMaxWidth().height(headerHeight),
            contentAlignment = Alignment.TopStart
        ) {
            val customerAssets = LocalCustomerAssets.current
            // A "logo" entry in the customer assets replaces the bundled logo. The bundled logo
            // also serves as placeholder and error image.
            val logoSource = customerAssets["logo"] ?: R.drawable.customer_logo
            AsyncImage(
                model = logoSource,
                contentDescription = config.label("brand", "Sample Tea Shop"),
                modifier = Modifier
                    .size(logoSize)
                    .align(if (stackHeader) Alignment.TopCenter else Alignment.BottomCenter)
                    .clickable(onClick = onOperator)
                    .testTag("brand-label"),
                placeholder = painterResource(R.drawable.customer_logo),
                error = painterResource(R.drawable.customer_logo),
                contentScale = ContentScale.Fit,
                alignment = Alignment.BottomCenter
            )
            Row(
                modifier = Modifier.align(Alignment.BottomStart),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                CustomerNavigationImage(
                    role = "back",
                    asset = R.drawable.customer_back,
                    fallback = R.drawable.ic_customer_back,
                    description = "Go back",
                    tag = "customer-back",
                    height = buttonSize,
                    enabled = navigationEnabled,
                    onClick = { onBack?.invoke() }
                )
                CustomerNavigationImage(
                    role = "home",
                    asset = R.drawable.customer_home,
                    fallback = R.drawable.ic_customer_home,
                    description = "Return to start",
                    tag = "customer-home",
                    height = buttonSize,
                    enabled = navigationEnabled,
                    onClick = { onHome?.invoke() }
                )
            }
            // With no dining value, no badge is drawn.
            if (dining != null) {
                // The raw code "FOR_HERE" or the configured dine-in label, in any letter case,
                // counts as dine-in. Every other value, such as "TO_GO", shows the take-out badge.
                val isDineIn = dining == "FOR_HERE" || dining.equals(config.label("dineIn", "Dine In"), ignoreCase = true)
                val modeAsset = if (isDineIn) R.drawable.customer_mode_dine_in else R.drawable.customer_mode_take_out
                // The customer override is keyed "modeDineIn" or "modeTakeOut", and the bundled
                // badge remains the placeholder.
                val modeSource = customerAssets[if (isDineIn) "modeDineIn" else "modeTakeOut"] ?: modeAsset
                AsyncImage(
                    model = modeSource,
                    contentDescription = if (isDineIn) config.label("dineIn", "Dine In") else config.label("takeOut", "Take Out"),
                    modifier = Modifier
                        .size(buttonSize)
                        .align(Alignment.BottomEnd)
                        .testTag("dining-status"),
                    placeholder = painterResource(modeAsset),
                    error = painterResource(modeAsset),
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.BottomCenter
                )
            }
        }
    }
}

@Composable
private fun CustomerNavigationImage(
    role: String,
    asset: Int,
    fallback: Int,
    description: String,
    tag: String,
    height: Dp,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val customerAssets = LocalCustomerAssets.current
    // The role string ("back" or "home") is the key for a customer override image.
    val source = customerAssets[role] ?: asset
    // Remembering the request keyed on source and context means it is rebuilt only when one of
    // them changes, not on every recomposition. Coil is asked to load the image at 320 by 320
    // pixels.
    val request = remember(source, context) {
        ImageRequest.Builder(context)
            .data(source)
            .size(320, 320)
            .build()
    }
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(height).testTag(tag),
        enabled = enabled
    ) {
        AsyncImage(
            model = request,
            contentDescription = description,
            modifier = Modifier.size(height).alpha(if (enabled) 1f else 0.38f),
            placeholder = painterResource(asset),
            error = painterResource(asset),
            fallback = painterResource(asset),
            contentScale = ContentScale.Fit,
            alignment = Alignment.BottomCenter
        )
    }
}
