package com.bribetec.kiosk

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay

internal val defaults = mapOf(
    "backgroundColor" to "#FFF9F5", "surfaceColor" to "#FFFFFF", "cardColor" to "#FFFFFF",
    "primaryColor" to "#FF7A00", "secondaryColor" to "#E85424", "accentColor" to "#FFC466",
    "primaryTextColor" to "#202020", "secondaryTextColor" to "#625951", "buttonBackgroundColor" to "#FF7A00",
    "buttonTextColor" to "#FFFFFF", "successColor" to "#228457", "errorColor" to "#B42318",
)

@Composable
fun AttractScreen(config: KioskConfig, media: List<MediaEntry>, onStart: () -> Unit, onOperator: () -> Unit) {
    var index by remember(media) { mutableIntStateOf(0) }
    // Ids of videos that failed to play; they are skipped until the media list changes.
    var played by remember(media) { mutableStateOf(setOf<String>()) }
    val shown = media.filter { it.id !in played }
    // The modulus keeps the index in range as it grows, and coerceAtLeast avoids dividing by zero
    // when nothing is shown, so getOrNull then yields null. For example, index 5 with 3 entries
    // shows entry 2.
    val entry = shown.getOrNull(index % shown.size.coerceAtLeast(1))

    // Images advance after their own or the configured duration; videos advance on completion.
    LaunchedEffect(entry, index) {
        // Keyed on index as well as entry, so a single image re-arms its timer each pass. Seconds
        // become milliseconds here.
        if (entry?.type == "image") { delay((entry.durationSeconds.takeIf { entry.durationOverride } ?: config.imageDuration()) * 1000L); index++ }
    }

    Box(modifier = Modifier.fillMaxSize().background(config.color("backgroundColor"))) {
        val video = entry?.takeIf { it.type == "video" }
        if (video != null) {
            val context = LocalContext.current
            // Keying on index builds a fresh VideoView each pass, so a list holding one video
            // still replays it.
            val player = remember(video, index) {
                VideoView(context).apply {
                    setVideoURI(Uri.fromFile(video.file))
                    // Looping stays off so the completion listener fires and advances the index.
                    setOnPreparedListener { it.isLooping = false; start() }
                    setOnCompletionListener { index++ }
                    // Returning true marks the error handled, so VideoView shows no dialog and
                    // does not also call the completion listener. The index restarts at 0 because
                    // the filtered list shrinks.
                    setOnErrorListener { _, _, _ -> played = played + video.id; index = 0; true }
                }
            }
            // Stops the player whenever the key changes or the view leaves.
            DisposableEffect(player) { onDispose { player.stopPlayback() } }
            AndroidView(factory = { player }, modifier = Modifier.fillMaxSize())
        } else {
            Text(config.label("start", "Touch anywhere to start"), modifier = Modifier.align(Alignment.Center))
            val context = LocalContext.current
            val sourceFile = entry?.file ?: LocalCustomerAssets.current["background"]
            // The bundled drawable is used when there is no entry file and no background asset.
            val request = remember(sourceFile, context) { ImageRequest.Builder(context).data(sourceFile ?: R.drawable.customer_background).size(1080, 1920).build() }
            AsyncImage(model = request, contentDescription = "Touch to start", modifier = Modifier.fillMaxSize(), error = painterResource(R.drawable.customer_background), contentScale = if (entry?.fit == "CONTAIN") ContentScale.Fit else ContentScale.Crop)
        }
        if (entry == null) Text("${config.companyName()}\nTouch to Start", modifier = Modifier.align(Alignment.Center).background(Color.White.copy(alpha = .85f)), style = MaterialTheme.typography.headlineLarge)
        // Tap starts the session; long press opens the operator screen.
        Box(modifier = Modifier.fillMaxSize().testTag("attract-tap-anywhere").pointerInput(Unit) {
            detectTapGestures(onTap = { onStart() }, onLongPress = { onOperator() })
        })
    }
}
