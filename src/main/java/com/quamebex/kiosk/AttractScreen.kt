/*
 * Shows an idle attract loop that cycles through media entries until a customer touches the
 * screen. Images advance after a timed delay and videos advance when playback completes; both
 * steps bump the same index counter. Videos that report a playback error are left out of the
 * rotation for as long as the same media list is shown. A transparent full-screen overlay sits
 * above the content and routes taps and long presses to the two callbacks.
 */
package com.quamebex.kiosk

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.bribetec.kiosk.KioskConfig
import kotlinx.coroutines.delay

private val defaults = mapOf(
    "backgroundColor" to "#FFF9F5", "surfaceColor" to "#FFFFFF", "cardColor" to "#FFFFFF",
    "primaryColor" to "#FF7A00", "secondaryColor" to "#E85424", "accentColor" to "#FFC466",
    "primaryTextColor" to "#202020", "secondaryTextColor" to "#625951",
    "buttonBackgroundColor" to "#FF7A00", "buttonTextColor" to "#FFFFFF",
    "successColor" to "#228457", "errorColor" to "#B42318"
)

@Composable
fun AttractScreen(config: KioskConfig, media: List<MediaEntry>, onStart: () -> Unit, onOperator: () -> Unit) {
    // Keyed on media, so a new list restarts the rotation at its first entry.
    var index by remember(media) { mutableIntStateOf(0) }
    var failedVideos by remember(media) { mutableStateOf(setOf<String>()) }
    // A video that failed earlier is filtered out here, which shortens the list that index wraps
    // around.
    val playable = media.filter { it.id !in failedVideos }
    // coerceAtLeast(1) avoids a modulo by zero on an empty list, where getOrNull then yields null;
    // with 3 playable entries and index 5, entry 2 is shown.
    val item = playable.getOrNull(index % playable.size.coerceAtLeast(1))

    // Keying on index as well as item restarts the timer even when a single image repeats.
    LaunchedEffect(item, index) {
        val current = item
        if (current?.type == "image") {
            // The delay is taken in seconds, so a duration of 8 waits 8000 ms.
            delay(1000L * if (current.durationOverride) current.durationSeconds else config.imageDuration())
            index += 1
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(config.color("backgroundColor"))
    ) {
        val context = LocalContext.current
        val current = item
        if (current?.type == "video") {
            // Keying on index creates a fresh player when a single video plays again.
            val videoView = remember(current, index) {
                VideoView(context).apply {
                    setVideoURI(Uri.fromFile(current.file))
                    setOnPreparedListener {
                        // Looping stays off so that the completion listener fires and the rotation
                        // moves on.
                        it.isLooping = false
                        start()
                    }
                    setOnCompletionListener { index += 1 }
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called.
                    setOnErrorListener { _, _, _ ->
                        failedVideos = failedVideos + current.id
                        index = 0
                        true
                    }
                }
            }
            // Stops playback when the player is replaced or the screen leaves composition.
            DisposableEffect(videoView) { onDispose { videoView.stopPlayback() } }
            AndroidView(factory = { videoView }, modifier = Modifier.fillMaxSize())
        } else {
            Text(config.label("start", "Touch anywhere to start"), Modifier.align(Alignment.Center))
            // With no playable entry, the bundled splash drawable is shown instead.
            val imageModel = current?.file ?: R.drawable.customer_splash
            // The size cap bounds the decoded bitmap, and remembering the request keeps it from
            // being rebuilt on each recomposition.
            val imageRequest = remember(imageModel, context) {
                ImageRequest.Builder(context)
                    .data(imageModel)
                    .size(1080, 1920)
                    .build()
            }
            // If the file fails to load, the splash drawable is shown in its place.
            AsyncImage(
                model = imageRequest, contentDescription = "Touch to start", modifier = Modifier.fillMaxSize(),
                error = painterResource(R.drawable.customer_splash),
                contentScale = ContentScale.Crop
            )
        }
        // Tap starts the customer flow; long press opens the operator screen.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures(onTap = { onStart() }, onLongPress = { onOperator() }) }
        )
    }
}
