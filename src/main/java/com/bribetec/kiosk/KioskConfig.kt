/*
 * Reads kiosk settings from a JSON object and draws the idle attract loop from them. Each
 * KioskConfig getter walks a fixed key path and falls back to a built-in value instead of
 * throwing. Colours resolve from a per-screen theme entry, then the shared theme, then the
 * defaults map. AttractScreen uses that config for colours and labels, cycles a media list by a
 * counter, and reports taps and long presses to its caller.
 */
package com.bribetec.kiosk

import androidx.compose.ui.graphics.Color
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay

class KioskConfig(private val json: JSONObject = JSONObject()) {
    fun platformAppearance(): JSONObject =
        json.optJSONObject("presentation")?.optJSONObject("appearance")
        ?: json.optJSONObject("appearance")
        ?: JSONObject()

    /**
     * Returns width over height for the manifest entry with this id, clamped to 0.1..10: 1920x1080
     * gives about 1.78, and 2000x100 gives 10. Entries with zero or missing sizes are skipped, and
     * no match or no manifest gives 1.
     */
    internal fun headerAssetRatio(assetId: String): Float {
        val manifest = json.optJSONObject("presentation")?.optJSONArray("assetManifest") ?: return 1f
        for (index in 0 until manifest.length()) {
            val item = manifest.getJSONObject(index)
            if (item.optString("id") == assetId && item.optInt("width") > 0 && item.optInt("height") > 0) {
                return (item.getInt("width").toFloat() / item.getInt("height")).coerceIn(0.1f, 10f)
            }
        }
        return 1f
    }

    fun appearanceSlot(group: String, slot: String): JSONObject =
        platformAppearance().optJSONObject(group)?.optJSONObject(slot)
            ?: JSONObject()

    /**
     * Blank values are skipped, so an empty organization name falls through to the brand label and
     * then to the built-in name.
     */
    fun companyName(): String =
        json.optJSONObject("organization")?.optString("name")?.takeIf { it.isNotBlank() }
            ?: json.optJSONObject("labels")?.optString("brand")?.takeIf { it.isNotBlank() }
            ?: "Acme Kiosks"

    fun label(key: String, fallback: String): String =
        json.optJSONObject("text")?.optString(key)?.takeIf { it.isNotBlank() } ?: fallback

    fun color(key: String, screen: String? = null): Color {
        var raw = screen?.let {
            json.optJSONObject("theme")?.optJSONObject("screens")?.optJSONObject(it)?.optString(key)?.ifEmpty { null }
        }
        raw = raw
            ?: json.optJSONObject("theme")?.optString(key)
        // optString returns an empty string for a missing theme key, and that fails this #RRGGBB
        // check, so missing and malformed values both end on the defaults map, and a key outside
        // it ends on white.
        if (raw != null && !Regex("#[0-9a-fA-F]{6}").matches(raw)) raw = null
        if (raw == null) raw = defaults[key] ?: "#FFFFFF"
        val color = Color(android.graphics.Color.parseColor(raw))
        // Text colours with contrast below 4.5:1 against their background fall back to black or white.
        if (key in setOf("primaryTextColor", "secondaryTextColor", "buttonTextColor")) {
            // Button text is checked against the button background, and other text against the
            // screen's background. For example, white primary text on the default #FFF9F5 scores
            // about 1:1, so black, at about 20:1, is returned instead.
            val background = if (key == "buttonTextColor") rawColor("buttonBackgroundColor") else rawColor("backgroundColor", screen)
            if (contrast(color, background) < 4.5f) {
                return if (contrast(Color.Black, background) > contrast(Color.White, background)) Color.Black else Color.White
            }
        }
        return color
    }

    /**
     * Same lookup as color but without the contrast correction, so backgrounds are compared as
     * configured.
     */
    private fun rawColor(key: String, screen: String? = null): Color {
        val raw = (screen?.let {
            json.optJSONObject("theme")?.optJSONObject("screens")?.optJSONObject(it)?.optString(key)?.ifEmpty { null }
        } ?: json.optJSONObject("theme")?.optString(key))
            ?.takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
            ?: defaults[key] ?: "#FFFFFF"
        return Color(android.graphics.Color.parseColor(raw))
    }

    private fun luminance(color: Color): Float {
        fun channel(value: Float) = if (value <= 0.04045f) value / 12.92f else ((value + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
        return 0.2126f * channel(color.red) + 0.7152f * channel(color.green) + 0.0722f * channel(color.blue)
    }

    private fun contrast(a: Color, b: Color): Float {
        val left = luminance(a)
        val right = luminance(b)
        // The ratio runs from 1 for equal luminance to 21 for black on white, and the 0.05 offset
        // keeps the divisor above zero.
        return (maxOf(left, right) + 0.05f) / (minOf(left, right) + 0.05f)
    }

    /**
     * Clamped seconds converted to milliseconds: 10 becomes 30000, and an absent value gives
     * 180000.
     */
    fun inactivityMillis(): Long =
        json.optInt("inactivitySeconds", 180).coerceIn(30, 1800).times(1_000L)

    fun successMillis(): Long =
        json.optInt("successSeconds", 15).coerceIn(3, 120).times(1_000L)

    fun media(): JSONArray? = json.optJSONArray("media")

    fun raw(): String = json.toString()
}

/**
 * Fallback hex values for color and rawColor.
 */
internal val defaults = mapOf(
    "backgroundColor" to "#FFF9F5", "surfaceColor" to "#FFFFFF", "cardColor" to "#FFFFFF",
    "primaryColor" to "#FF7A00", "secondaryColor" to "#E85424", "accentColor" to "#FFC466",
    "primaryTextColor" to "#202020", "secondaryTextColor" to "#625951", "buttonBackgroundColor" to "#FF7A00",
    "buttonTextColor" to "#FFFFFF", "successColor" to "#228457", "errorColor" to "#B42318",
)

@Composable
fun AttractScreen(config: KioskConfig, media: List<MediaEntry>, onStart: () -> Unit, onOperator: () -> Unit) {
    // Keyed on media, so a new list restarts at the first entry and forgets earlier video
    // failures.
    var index by remember(media) { mutableIntStateOf(0) }
    // Ids of videos that failed to play; they are skipped until the media list changes.
    var failedVideoIds by remember(media) { mutableStateOf(setOf<String>()) }
    val shown = media.filter { it.id !in failedVideoIds }
    // The modulo wraps the ever-growing counter onto the shown list. With nothing shown the
    // divisor is 1, and getOrNull on the empty list yields null, which selects the fallback image
    // and title.
    val entry = shown.getOrNull(index % shown.size.coerceAtLeast(1))

    // Images advance after their own or the configured duration; videos advance on completion.
    LaunchedEffect(entry, index) {
        // Because index is a key, this effect restarts on every advance. A per-entry duration is
        // used only when its override flag is set, and otherwise the config's image duration is
        // used.
        if (entry?.type == "image") { delay((entry.durationSeconds.takeIf { entry.durationOverride } ?: config.imageDuration()) * 1000L); index++ }
    }

    Box(modifier = Modifier.fillMaxSize().background(config.color("backgroundColor"))) {
        val video = entry?.takeIf { it.type == "video" }
        if (video != null) {
            val context = LocalContext.current
            // Also keyed on index, so the same video reached again gets a fresh VideoView.
            val player = remember(video, index) {
                VideoView(context).apply {
                    setVideoURI(Uri.fromFile(video.file))
                    setOnPreparedListener { it.isLooping = false; start() }
                    setOnCompletionListener { index++ }
                    // Returning true marks the error as handled. The failed id drops out of the
                    // shown list, and playback restarts from the first remaining entry.
                    setOnErrorListener { _, _, _ -> failedVideoIds = failedVideoIds + video.id; index = 0; true }
                }
            }
            // Stops the outgoing player when it is replaced or leaves composition.
            DisposableEffect(player) { onDispose { player.stopPlayback() } }
            AndroidView(factory = { player }, modifier = Modifier.fillMaxSize())
        } else {
            Text(config.label("start", "Touch anywhere to start"), modifier = Modifier.align(Alignment.Center))
            val context = LocalContext.current
            // With no media entry, the customer background asset is tried first, then the bundled
            // drawable.
            val sourceFile = entry?.file ?: LocalCustomerAssets.current["background"]
            // Decoding is bounded to 1080x1920, and the request is rebuilt only when the source or
            // context changes.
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
