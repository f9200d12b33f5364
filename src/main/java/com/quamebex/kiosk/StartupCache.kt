/*
 * Decides whether cached startup assets and the stored config are usable before the kiosk starts.
 */
package com.quamebex.kiosk

import android.graphics.BitmapFactory
import com.bribetec.kiosk.KioskConfig
import java.io.File
import org.json.JSONObject

internal fun startupAssetsReady(
    assets: Map<String, File>,
    playlist: List<MediaEntry>,
): Boolean {
    val theme = setOf(
        "back", "home", "logo", "background", "dineIn", "takeOut", "modeDineIn",
        "modeTakeOut", "imagePlaceholder",
    )
    // Each of the nine theme keys must map to a decodable image file, and the playlist must be
    // non-empty with every file non-empty and images also decodable.
    return theme.all { assets[it]?.let { file -> file.isFile && imageReady(file) } == true } &&
        playlist.isNotEmpty() && playlist.all { it.file.isFile && it.file.length() > 0L && (it.type != "image" || imageReady(it.file)) }
}

private fun imageReady(file: File) = runCatching {
    BitmapFactory.Options().run {
        // Reads only header dimensions without allocating pixels; a failed decode leaves outWidth
        // at -1.
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, this)
        outWidth > 0 && outHeight > 0
    }
}.getOrDefault(false)

internal fun startupConfigReady(config: KioskConfig) = runCatching {
    JSONObject(config.raw()).let {
        // Needs a theme key and at least eight customerUi assets; malformed JSON gives false.
        it.has("theme") && (it.optJSONObject("customerUi")?.optJSONArray("assets")?.length() ?: 0) >= 8
    }
}.getOrDefault(false)
