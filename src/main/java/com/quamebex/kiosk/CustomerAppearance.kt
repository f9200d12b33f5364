/*
 * Renders the customer-facing kiosk screens: a full-screen backdrop, a dine-in or take-out choice
 * made of two image cards, and a dialog that asks before clearing the order. Images are looked up
 * by key in LocalCustomerAssets and fall back to a bundled drawable, both as the source and as the
 * Coil error painter. Colors and labels come from KioskConfig, and each label call passes its own
 * default text.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.bribetec.kiosk.KioskConfig
import com.bribetec.kiosk.LocalCustomerAssets
import kotlin.ranges.coerceAtMost

/**
 * The config color for the given screen is always painted. When active is false, only that color
 * and the content appear. The content is composed last, so it sits above the image and the wash.
 */
@Composable
fun CustomerBackdrop(
    active: Boolean,
    config: KioskConfig,
    screen: String,
    content: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize().background(config.color("backgroundColor", screen))) {
        if (active) {
            val context = LocalContext.current
            val assets = LocalCustomerAssets.current
            // A cached asset file takes precedence over the bundled drawable
            val backgroundSource = assets["background"] ?: R.drawable.customer_background
            // Keying remember on context and source rebuilds the request only when one of them
            // changes. The 1080 by 1920 size makes Coil decode at that target instead of the
            // file's own dimensions.
            val backgroundRequest = remember(context, backgroundSource) {
                ImageRequest.Builder(context)
                    .data(backgroundSource)
                    .size(1080, 1920)
                    .build()
            }
            // If a cached file fails to load, the bundled drawable is drawn instead. Crop fills
            // the box and trims whatever overflows.
            AsyncImage(
                model = backgroundRequest,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                error = painterResource(R.drawable.customer_background),
                contentScale = ContentScale.Crop,
            )
            // This white layer at 32% alpha lightens the image beneath the content.
            Box(
                Modifier
                    .matchParentSize()
                    .background(Color.White.copy(alpha = 0.32f)),
            )
        }
        content()
    }
}

@Composable
fun DiningChoiceScreen(
    config: KioskConfig,
    onDineIn: () -> Unit,
    onTakeOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val cardHeight = (maxHeight * 0.60f).coerceAtMost(520.dp)
        // Weights split the height left after the title and the 24dp gaps. For example, with
        // 1000dp left, the total weight is 2.3, so each card gets about 435dp and each spacer
        // about 65dp.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.weight(0.15f))
            CustomerPageTitle(config.label("diningTitle", "How will you enjoy your order?"), config = config)
            DiningArtworkCard(config.label("dineIn", "Dine In"), R.drawable.customer_dine_in, onDineIn, Modifier.fillMaxWidth().weight(1f))
            DiningArtworkCard(config.label("takeOut", "Take Out"), R.drawable.customer_take_out, onTakeOut, Modifier.fillMaxWidth().weight(1f))
            Spacer(Modifier.weight(0.15f))
        }
    }
}

/**
 * The asset id chooses both the override key and the test tag. Any drawable other than
 * customer_dine_in is treated as take-out.
 */
@Composable
private fun DiningArtworkCard(label: String, asset: Int, onClick: () -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    val assets = LocalCustomerAssets.current
    var unavailable by remember(asset, assets) { mutableStateOf(false) }
    // A "dineIn" or "takeOut" entry in the assets map replaces the drawable id as the image
    // source.
    val overrideSource = assets[if (asset == R.drawable.customer_dine_in) "dineIn" else "takeOut"] ?: asset
    val imageRequest = remember(overrideSource, context) {
        ImageRequest.Builder(context)
            .data(overrideSource)
            .size(650, 650)
            .build()
    }
    // The whole card is clickable. It has a 90% white container and an orange border at 22% alpha.
    Card(
        onClick = onClick, modifier = modifier.testTag(if (asset == R.drawable.customer_dine_in) "dine-in-choice" else "take-out-choice"), shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.90f)),
        border = BorderStroke(1.dp, Color(0xFFFF7A00).copy(alpha = 0.22f)),
    ) {
        Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            if (!unavailable) {
                // The image takes the column's remaining height, so the label below keeps its
                // natural height. Fit keeps the whole image visible, and the drawable is shown if
                // loading fails.
                AsyncImage(imageRequest, null, Modifier.fillMaxWidth().weight(1f), error = painterResource(asset), contentScale = ContentScale.Fit)
            }
            Text(label, Modifier.fillMaxWidth().padding(vertical = 16.dp), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
        }
    }
}

/**
 * Tapping outside the dialog or pressing back runs onCancel, the same as "Keep ordering". Only the
 * confirm button calls onStartOver.
 */
@Composable
fun StartOverConfirmation(onCancel: () -> Unit, onStartOver: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Start over?") },
        text = { Text("Your current order will be cleared.") },
        confirmButton = { Button(onStartOver) { Text("Start over") } },
        dismissButton = { TextButton(onCancel) { Text("Keep ordering") } },
    )
}
