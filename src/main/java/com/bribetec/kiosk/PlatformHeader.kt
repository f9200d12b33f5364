/*
 * Draws the kiosk's top header: a brand logo or company name, and optionally a back/home
 * navigation cluster at bottom-left and a dining-mode indicator at bottom-right, all sized from
 * JSON appearance slots read through KioskConfig. KioskHeader reads and clamps those slot sizes,
 * then passes the widths and heights to headerGeometry, which decides whether the logo must sit
 * above the clusters and how tall the header becomes. headerNavigationWidth is used both by the
 * layout math and by PresentationNavigation, so measured and drawn button widths agree. When
 * LegacyBridge reports active, LegacyKioskHeader is drawn instead and none of this sizing runs.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * Delegates with a zero bleed, so the header measures against exactly the width it is given.
 */
@Composable
fun KioskHeader(
    config: KioskConfig,
    dining: String?,
    onBack: (() -> Unit)? = null,
    onHome: (() -> Unit)? = null,
    navigationEnabled: Boolean = true,
    onOperator: () -> Unit
) = KioskHeader(
    config,
    dining,
    onBack,
    onHome,
    navigationEnabled,
    0.dp,
    onOperator
)

/**
 * horizontalBleed is added to both sides of the measured width, letting the layout span wider than
 * the incoming constraints.
 */
@Composable
fun KioskHeader(
    config: KioskConfig,
    dining: String?,
    onBack: (() -> Unit)? = null,
    onHome: (() -> Unit)? = null,
    navigationEnabled: Boolean = true,
    horizontalBleed: Dp,
    onOperator: () -> Unit
) {
    val context = LocalContext.current
    // Returns early, so a legacy header never reads the appearance slots below.
    if (LegacyBridge.active(context)) {
        LegacyKioskHeader(config, dining, onBack, onHome, navigationEnabled, onOperator)
        return
    }
    val appearance = config.platformAppearance()
    val header = appearance.optJSONObject("header") ?: JSONObject()
    // Defaults to 160 and is clamped to 48..180 dp, so a configured 200 becomes 180.
    val logoHeight = header.optInt("logoHeight", 160).coerceIn(48, 180).dp
    val back = config.appearanceSlot("navigation", "back")
    val home = config.appearanceSlot("navigation", "home")
    // The taller of the two buttons sets the cluster height, each clamped to 48..144; back 100 and
    // home 150 give 144.
    val navigationHeight = maxOf(
        back.optInt("height", 120).coerceIn(48, 144),
        home.optInt("height", 120).coerceIn(48, 144)
    ).dp
    // Both callbacks are required; this flag also gates the dining indicator, whose height stays
    // zero without navigation.
    val showNavigation = onBack != null && onHome != null
    val assets = LocalCustomerAssets.current
    val logoAsset = assets["logo"]
    // An image logo needs mode LOGO and a loaded asset; otherwise the company name is drawn as
    // text.
    val imageLogo = header.optString("mode") == "LOGO" && logoAsset != null
    // Width follows the asset's aspect ratio at the logo height, capped at 360 dp; a 160 dp height
    // with ratio 3 gives 480, capped to 360.
    val logoWidth = (logoHeight * headerAssetRatio(config, header)).coerceAtMost(360.dp)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Lay out against the available width widened by the bleed on both sides.
        val measurementWidth = maxWidth + horizontalBleed * 2f
        // requiredWidth forces the inner constraints to measurementWidth, so the maxWidth passed
        // to headerGeometry includes the bleed.
        BoxWithConstraints(Modifier.requiredWidth(measurementWidth)) {
        val backWidth = headerNavigationWidth(back)
        val homeWidth = headerNavigationWidth(home)
        // FOR_HERE and DINE_IN both select the dine-in slot; any other value, including an unknown
        // one, selects takeout.
        val orderKey = if (dining == "FOR_HERE" || dining == "DINE_IN") "dineInIndicator" else "takeoutIndicator"
        val orderSlot = config.appearanceSlot("orderType", orderKey)
        // Zero here also makes orderWidth zero, which tells headerGeometry there is no right
        // cluster.
        val orderHeight = if (showNavigation && dining != null)
            orderSlot.optInt("height", 120).coerceIn(32, 120).toFloat()
        else 0f
        // A ratio of 1.5 at height 80 gives 120, plus 48 for IMAGE_AND_TEXT gives 168, inside the
        // 48..180 clamp.
        val orderWidth = if (orderHeight > 0f)
            (headerAssetRatio(config, orderSlot) * orderHeight +
                if (orderSlot.optString("mode") == "IMAGE_AND_TEXT") 48f else 0f)
                .coerceIn(48f, 180f)
        else 0f
        // Text logos are budgeted as 360 by 64; the 8 between back and home matches the Row's
        // spacedBy(8.dp).
        val geometry = headerGeometry(
            maxWidth.value,
            if (imageLogo) logoWidth.value else 360f,
            if (imageLogo) logoHeight.value else 64f,
            if (showNavigation) backWidth + 8f + homeWidth else 0f,
            if (showNavigation) navigationHeight.value else 0f,
            orderWidth,
            orderHeight
        )
        // When stacked, the logo moves to the top and the clusters keep the bottom; otherwise all
        // three share the bottom edge.
        val alignment = if (geometry.stacked) Alignment.TopCenter else Alignment.BottomCenter
        Box(
            Modifier.fillMaxWidth().height(geometry.height.dp).testTag("customer-header")
        ) {
            if (imageLogo) {
                AsyncImage(
                    logoAsset,
                    config.companyName(),
                    Modifier
                        .height(logoHeight)
                        .width(geometry.logoWidth.dp)
                        .align(alignment)
                        .clickable(onClick = onOperator)
                        .testTag("brand-label"),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    config.companyName(),
                    Modifier
                        .widthIn(max = geometry.logoWidth.dp)
                        .align(alignment)
                        .clickable(onClick = onOperator)
                        .padding(8.dp)
                        .testTag("brand-label"),
                    style = MaterialTheme.typography.headlineMedium
                )
            }
            if (showNavigation) {
                // The negative y offset lifts the navigation by leftLift, so it sits above the
                // dining indicator when the two cannot fit side by side.
                Row(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 16.dp)
                        .offset(y = -geometry.leftLift.dp)
                        .testTag("customer-navigation-cluster"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    PresentationNavigation(
                        config,
                        back,
                        "back",
                        "Back",
                        "←",
                        "customer-back",
                        navigationEnabled
                    ) { onBack?.invoke() }
                    PresentationNavigation(
                        config,
                        home,
                        "home",
                        "Home",
                        "⌂",
                        "customer-home",
                        navigationEnabled
                    ) { onHome?.invoke() }
                }
                // Only reachable with navigation shown, matching the orderHeight rule above.
                if (dining != null) {
                    val label = orderSlot.optString(
                        "label",
                        if (orderKey == "dineInIndicator") "Dine In" else "Takeout"
                    )
                    val orderMode = orderSlot.optString("mode", "TEXT_ONLY")
                    // The asset key follows the same dine-in/takeout choice as the slot.
                    val orderAsset = assets[if (orderKey == "dineInIndicator")
                        "modeDineIn" else "modeTakeOut"]
                    Row(
                        Modifier
                            .height(orderHeight.dp)
                            .width(orderWidth.dp)
                            .align(Alignment.BottomEnd)
                            .offset(x = (-16).dp)
                            .testTag("dining-status"),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The image is drawn unless the mode is TEXT_ONLY, and only when an asset
                        // exists.
                        if (orderMode != "TEXT_ONLY" && orderAsset != null) {
                            AsyncImage(
                                orderAsset,
                                label,
                                Modifier
                                    .height(orderHeight.dp)
                                    .weight(1f),
                                contentScale = ContentScale.Fit
                            )
                        }
                        // Text appears unless the mode is IMAGE_ONLY with an asset, so IMAGE_ONLY
                        // without an asset still shows its label.
                        if (orderMode != "IMAGE_ONLY" || orderAsset == null) {
                            Text(label)
                        }
                    }
                }
            }
        }
    }
    }
}

// Stacks the logo above the navigation when the clusters don't fit beside it.
fun headerGeometry(
    availableWidth: Float,
    logoWidth: Float,
    logoHeight: Float,
    leftCluster: Float,
    leftHeight: Float,
    rightCluster: Float,
    rightHeight: Float
): HeaderGeometry {
    // The logo width is capped to the available width minus 32, but never below 48; available 300
    // and logo 360 give 268.
    val fittedLogo = logoWidth.coerceAtMost((availableWidth - 32f).coerceAtLeast(48f))
    // Centering the logo needs room for the wider cluster plus 24 on each side. With available
    // 800, left 296, right 168 and logo 360: (296 + 24) * 2 + 360 = 1000 > 800, so the header
    // stacks. With no left cluster it never stacks.
    val horizontalOverlap = (leftCluster.coerceAtLeast(rightCluster) + 24f) * 2f + fittedLogo > availableWidth &&
        leftCluster > 0f
    val alignedNavigationWidth = leftCluster + rightCluster
    // When both clusters plus 40 exceed the width, the left cluster is stacked above the right one
    // instead of beside it.
    val overlap = alignedNavigationWidth + 40f > availableWidth && rightCluster > 0f
    // The lift is the right cluster's height plus an 8 gap, e.g. 120 + 8 = 128.
    val leftLift = if (overlap) rightHeight + 8f else 0f
    val clusterHeight = if (overlap) leftHeight + 8f + rightHeight else maxOf(leftHeight, rightHeight)
    // Stacked headers add logo, an 8 gap and the cluster height; otherwise the taller of logo and
    // clusters sets the height.
    return HeaderGeometry(
        if (horizontalOverlap) logoHeight + 8f + clusterHeight
        else maxOf(logoHeight, clusterHeight),
        fittedLogo,
        horizontalOverlap,
        leftLift
    )
}

fun headerAssetRatio(config: KioskConfig, slot: JSONObject): Float =
    config.headerAssetRatio(slot.optString("assetId"))

fun headerNavigationWidth(slot: JSONObject): Float {
    // Same 48..144 clamp and default as the height used when drawing the button.
    val height = slot.optInt("height", 120).coerceIn(48, 144).toFloat()
    // Icon-only buttons are square.
    if (slot.optString("mode") == "ICON_ONLY") {
        return height
    }
    // Other modes add 48 for the label and clamp to 64..168; height 120 gives 168, and 144 also
    // gives 168.
    return (height + 48f).coerceIn(64f, 168f)
}

@Composable
private fun PresentationNavigation(config: KioskConfig, slot: JSONObject, assetKey: String, defaultLabel: String, icon: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    val label = slot.optString("label", defaultLabel)
    val mode = slot.optString("mode", "ICON_AND_TEXT")
    val image = LocalCustomerAssets.current[assetKey]
    TextButton(
        onClick,
        Modifier
            .height(slot.optInt("height", 120).coerceIn(48, 144).dp)
            .width(headerNavigationWidth(slot).dp)
            .testTag(tag)
            .semantics { contentDescription = defaultLabel },
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.textButtonColors(
            containerColor = navigationContainerColor(config, slot)
        ),
        border = if (slot.optBoolean("showContainer", false)) {
            BorderStroke(1.dp, Color(0xFFFFAE72))
        } else null,
        contentPadding = PaddingValues(6.dp)
    ) {
        if (mode != "TEXT_ONLY") {
            // With no customer asset, a bundled image is chosen by the lowercased default label,
            // for example "back" or "home".
            val fallback = "file:///android_asset/presentation/bribetec-default-${defaultLabel.lowercase()}.jpg"
            AsyncImage(
                image ?: fallback,
                label,
                Modifier.fillMaxHeight().weight(1f),
                contentScale = ContentScale.Fit
            )
        }
        if (mode != "ICON_ONLY") {
            Text(label)
        }
    }
}

/**
 * Transparent unless showContainer is set, so by default the button shows no background.
 */
fun navigationContainerColor(config: KioskConfig, slot: JSONObject): Color =
    if (slot.optBoolean("showContainer", false)) {
        config.panelColor()
    } else {
        Color.Transparent
    }
