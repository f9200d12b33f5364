/*
 * Draws the kiosk's top header with Jetpack Compose. When both back and home callbacks are given,
 * it measures the available width to size a logo, two navigation buttons and an optional
 * dining-mode badge, and stacks the logo above the buttons when they would not fit side by side.
 * Otherwise it draws only the company name in a bundled font. Images come from LocalCustomerAssets
 * by key, with bundled drawables used when a key is absent. Tapping the logo or name calls
 * onOperator.
 */
package com.bribetec.kiosk

import androidx.annotation.DrawableRes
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

@Composable
fun LegacyKioskHeader(
    config: KioskConfig,
    dining: String?,
    onBack: (() -> Unit)? = null,
    onHome: (() -> Unit)? = null,
    navigationEnabled: Boolean = true,
    onOperator: () -> Unit
) {
    // The full header needs both callbacks. If either is null, the plain text header further down
    // is drawn instead, and the early return keeps the two layouts apart.
    if (onBack != null && onHome != null) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Buttons are 88dp below a 500dp width and 120dp otherwise. The logo is 4/3 of that,
            // so 120dp gives 160dp and 88dp gives about 117.3dp.
            val size = if (maxWidth < 500.dp) 88.dp else 120.dp
            val logoSize = size * (160f / 120f)
            // Too narrow for the logo beside the navigation row: stack the logo on top.
            val stackedHeader = maxWidth < size * (16f / 3f) + 16.dp
            // With 88dp buttons the stacking threshold is 88×16/3+16, about 485.3dp, so a 400dp
            // screen stacks to about 117.3+88+16 ≈ 221.3dp. With 120dp buttons the threshold is
            // 656dp, so a 600dp width stacks to 296dp, while anything wider stays at the logo's
            // 160dp.
            val height = if (stackedHeader) logoSize + size + 16.dp else logoSize
            Box(Modifier.fillMaxWidth().height(height)) {
                val customerAssets = LocalCustomerAssets.current
                val logoImage = customerAssets["logo"]
                // When stacked, the logo is top-centered so it clears the bottom row of buttons.
                // When there is no "logo" asset, the company name text is placed top-center in
                // both layouts.
                if (logoImage != null) {
                    AsyncImage(
                        model = logoImage,
                        contentDescription = config.companyName(),
                        modifier = Modifier
                            .size(logoSize)
                            .align(if (stackedHeader) Alignment.TopCenter else Alignment.BottomCenter)
                            .clickable(onClick = onOperator)
                            .testTag("brand-label"),
                        alignment = Alignment.BottomCenter,
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Text(
                        config.companyName(),
                        Modifier
                            .align(Alignment.TopCenter)
                            .clickable(onClick = onOperator)
                            .testTag("brand-label")
                    )
                }

                // The buttons sit at the bottom-left and the dining badge at the bottom-right. In
                // the unstacked layout the logo is bottom-centered between them.
                Row(
                    Modifier.align(Alignment.BottomStart),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    LegacyNavigationImage(
                        assetKey = "back",
                        asset = R.drawable.customer_back,
                        icon = R.drawable.ic_customer_back,
                        description = "Go back",
                        tag = "customer-back",
                        size = size,
                        enabled = navigationEnabled,
                        onClick = { onBack?.invoke() }
                    )
                    LegacyNavigationImage(
                        assetKey = "home",
                        asset = R.drawable.customer_home,
                        icon = R.drawable.ic_customer_home,
                        description = "Return to start",
                        tag = "customer-home",
                        size = size,
                        enabled = navigationEnabled,
                        onClick = { onHome?.invoke() }
                    )
                }

                dining?.let {
                    // A value counts as dine-in when it is the literal "FOR_HERE" or matches the
                    // configured dineIn label, ignoring case. Any other non-null value is shown as
                    // take out, and a null dining value shows no badge.
                    val dineIn = it == "FOR_HERE" || it.equals(config.label("dineIn", "Dine In"), true)
                    val fallback = if (dineIn) {
                        R.drawable.customer_mode_dine_in
                    } else {
                        R.drawable.customer_mode_take_out
                    }
                    val modeKey = if (dineIn) "modeDineIn" else "modeTakeOut"
                    // A customer asset for the mode key overrides the bundled drawable. The
                    // bundled drawable still serves as the placeholder while loading and as the
                    // image when loading fails.
                    val image = customerAssets[modeKey] ?: fallback
                    AsyncImage(
                        model = image,
                        contentDescription = if (dineIn) config.label("dineIn", "Dine In") else config.label("takeOut", "Take Out"),
                        modifier = Modifier
                            .size(size)
                            .align(Alignment.BottomEnd)
                            .testTag("dining-status"),
                        placeholder = painterResource(fallback),
                        error = painterResource(fallback),
                        alignment = Alignment.BottomCenter,
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
        return
    }

    // The fallback header has a fixed 64dp height and shows the company name in the configured
    // primaryColor, padded 8dp above and below.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
    ) {
        val fontFamilyDusha = FontFamily(
            Font(com.bribetec.kiosk.R.font.dusha_v5)
        )
        Text(
            text = config.companyName(),
            color = config.color("primaryColor"),
            fontSize = 28.sp,
            fontFamily = fontFamilyDusha,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .clickable(onClick = onOperator)
                .padding(vertical = 8.dp)
                .testTag("brand-label"),
        )
    }
}

/**
 * Draws one navigation button. Its image is the customer asset for assetKey if present, otherwise
 * the bundled asset drawable, and tag lets tests find the button.
 */
@Composable
private fun LegacyNavigationImage(
    assetKey: String,
    @DrawableRes asset: Int,
    @DrawableRes icon: Int,
    description: String,
    tag: String,
    size: Dp,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val customerAssets = LocalCustomerAssets.current
    val image = customerAssets[assetKey] ?: asset
    // The request is remembered per image and context, so recomposition reuses it instead of
    // building a new one. size(320) asks Coil to decode at 320 pixels whatever the button's dp
    // size.
    val request = remember(image, context) {
        ImageRequest.Builder(context)
            .data(image)
            .size(320)
            .build()
    }

    // When enabled is false, IconButton ignores taps, and the image below is drawn at 0.38 alpha
    // to show that state.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(size)
            .testTag(tag)
    ) {
        // The bundled asset is used as the placeholder, error and fallback painter, so the button
        // always shows the default drawing while the customer image loads or if it fails.
        AsyncImage(
            model = request,
            contentDescription = description,
            placeholder = painterResource(asset),
            error = painterResource(asset),
            fallback = painterResource(asset),
            modifier = Modifier
                .size(size)
                .alpha(if (enabled) 1f else 0.38f),
            alignment = Alignment.BottomCenter,
            contentScale = ContentScale.Fit
        )
    }
}
