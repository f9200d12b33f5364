/*
 * Draws customer-facing kiosk screens with Jetpack Compose: a full-screen backdrop, the dine-in or
 * takeout choice, and a start-over confirmation dialog. Colors, labels, per-slot settings and
 * panel opacity come from KioskConfig. Image overrides come from LocalCustomerAssets, and a
 * bundled drawable is used when an override is absent or fails to load. DiningChoiceScreen sizes
 * two DiningArtworkCard instances from its available height and passes taps to the caller's
 * callbacks. StartOverConfirmation only reports the user's choice through onCancel or onStartOver.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.json.JSONObject

@Composable
fun CustomerBackdrop(showBackground: Boolean, config: KioskConfig, screen: String, content: @Composable () -> Unit) {
    // The screen-specific background color is painted even when showBackground is false, so the
    // screen never sits on a bare surface.
    Box(Modifier.fillMaxSize().background(config.color("backgroundColor", screen))) {
        if (showBackground) {
            val context = LocalContext.current
            val assets = LocalCustomerAssets.current
            // An entry under "background" in the asset map overrides the bundled image.
            val model = assets["background"] ?: R.drawable.customer_background
            // Keyed on context and model, so the request is rebuilt only when one of them changes;
            // decoding is requested at 1080 by 1920.
            val request = remember(context, model) { ImageRequest.Builder(context).data(model).size(1080, 1920).build() }
            // Fit is used only when the platform appearance's background fit equals "CONTAIN"; any
            // other value, or a missing background object, gives Crop.
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                error = painterResource(R.drawable.customer_background),
                contentScale = if (config.platformAppearance().optJSONObject("background")?.optString("fit") == "CONTAIN") ContentScale.Fit else ContentScale.Crop,
            )
            // A 32% white overlay above the image softens it so foreground content stays readable.
            Box(Modifier.matchParentSize().background(Color.White.copy(alpha = 0.32f)))
        }
        // Content is composed last so it draws above both the image and the overlay.
        content()
    }
}

@Composable
fun DiningChoiceScreen(config: KioskConfig, onDineIn: () -> Unit, onTakeOut: () -> Unit, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // On a 1000dp-tall area, buttonHeight is 380dp, and each card's height is capped at that.
        val availableHeight = maxHeight
        val maxCardHeight = (availableHeight * 0.6f).coerceAtMost(520.dp)
        val buttonHeight = (availableHeight * 0.38f)
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Equal weights split the leftover vertical space evenly above the title and below the
            // cards.
            Spacer(Modifier.weight(0.15f))
            CustomerPageTitle(config.label("diningTitle", "How will you enjoy your order?"), config = config)
            DiningArtworkCard(config.appearanceSlot("orderType", "dineIn"), "Dine In", R.drawable.customer_dine_in, onDineIn, Modifier.fillMaxWidth(), buttonHeight, config.panelOpacity())
            DiningArtworkCard(config.appearanceSlot("orderType", "takeout"), "Takeout", R.drawable.customer_take_out, onTakeOut, Modifier.fillMaxWidth(), buttonHeight, config.panelOpacity())
            Spacer(Modifier.weight(0.15f))
        }
    }
}

/**
 * The card height comes from the slot's "height" (default 400), clamped to 64..480 and then capped
 * by maxHeight.
 */
@Composable
private fun DiningArtworkCard(slot: JSONObject, fallbackLabel: String, drawable: Int, onClick: () -> Unit, modifier: Modifier, maxHeight: Dp = 480.dp, backgroundAlpha: Float = 0.6f) {
    val label = slot.optString("label", fallbackLabel)
    val mode = slot.optString("mode", "TEXT_ONLY")
    // For example, a slot height of 30 becomes 64dp, and 700 becomes 480dp; a 380dp maxHeight then
    // reduces either 400 or 480 to 380dp.
    val height = slot.optInt("height", 400).coerceIn(64, 480).dp.coerceAtMost(maxHeight)
    val context = LocalContext.current
    val assets = LocalCustomerAssets.current
    var missing by remember(drawable, assets) { mutableStateOf(false) }
    // Any drawable other than the dine-in resource is looked up under "takeOut". The test tag
    // below uses the same comparison.
    val model = assets[if (drawable == R.drawable.customer_dine_in) "dineIn" else "takeOut"] ?: drawable
    val request = remember(model, context) { ImageRequest.Builder(context).data(model).size(650, 650).build() }
    Card(
        onClick = onClick,
        modifier = modifier.height(height).semantics { contentDescription = fallbackLabel }.testTag(if (drawable == R.drawable.customer_dine_in) "dine-in-choice" else "take-out-choice"),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White.copy(alpha = backgroundAlpha),
        ),
        border = BorderStroke(1.dp, Color(0xFFFF7A00).copy(alpha = 0.22f)),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image appears only when the slot sets a mode other than the default "TEXT_ONLY".
            if (mode != "TEXT_ONLY" && !missing) {
                AsyncImage(
                    model = request,
                    contentDescription = label,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    error = painterResource(drawable),
                    contentScale = ContentScale.Fit,
                )
            }
            // Text is hidden only for "IMAGE_ONLY", so any other mode value shows both image and
            // label.
            if (mode != "IMAGE_ONLY") {
                Text(
                    label,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
fun StartOverConfirmation(onCancel: () -> Unit, onStartOver: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onCancel, just like the Keep Cart button.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Start over?") },
        text = { Text("This clears the current cart safely. Payment status kept on the backend will be left untouched.") },
        confirmButton = { Button(onClick = onStartOver) { Text("Start Over") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Keep Cart") } },
    )
}
