/*
 * Prepares the presentation media and turns it into a slide list and a map from role to file.
 * PlatformAppearanceCache.prepare does the validation and caching. The outcome is written as
 * diagnostics JSON under "presentationMediaDiagnostics" in the "kiosk" preferences, whether
 * prepare succeeds or fails. After that, named appearance nodes and enabled attract slides are
 * resolved to prepared files.
 */
package com.bribetec.kiosk

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import org.json.JSONObject

fun platformAppearanceMedia(
  context: Context,
  config: JSONObject,
  download: (String) -> ByteArray
): MediaSyncResult {
  val preferences = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
  val prepared = try {
    PlatformAppearanceCache(
      File(context.filesDir, "platform-media")
    ).prepare(config, download)
  } catch (exception: Exception) {
    // Cancellation is rethrown before anything is written, so a cancelled sync leaves the earlier
    // diagnostics record in place.
    if (exception is CancellationException) throw exception
    preferences.edit().putString(
      "presentationMediaDiagnostics",
      JSONObject()
        .put(
          "requiredAssets",
          config.optJSONObject("presentation")
            ?.optJSONArray("assetManifest")?.length() ?: 0
        )
        .put("assetsReady", 0)
        .put("assetsFailed", 1)
        .put(
          "safeError",
          "PRESENTATION_MEDIA_NOT_READY"
        )
        .toString()
    ).apply()
    // A failure counts as one failed asset, with the manifest size reported as required, and the
    // exception still reaches the caller.
    throw exception
  }
  preferences.edit().putString(
    "presentationMediaDiagnostics",
    JSONObject()
      .put("requiredAssets", prepared.assets.size)
      .put("assetsReady", prepared.assets.size)
      .put("assetsFailed", 0)
      .put(
        "cacheBytes",
        LocalMediaStore(
          File(context.filesDir, "platform-media"),
          LocalMediaStore.tenant(config)
        ).bytes()
      )
      .put("lastSuccessfulSync", System.currentTimeMillis())
      .toString()
  ).apply()
  val appearance = prepared.appearance
  // Every prepared asset can be reached as "asset:<id>", next to the named roles added below.
  val assetFiles = mutableMapOf<String, File>()
  prepared.assets.forEach { (asset, file) ->
    assetFiles["asset:$asset"] = file
  }
  fun put(key: String, node: JSONObject?) {
    // A missing node returns early, and a role is added only when its assetId names a prepared
    // asset.
    val asset = node?.optString("assetId") ?: return
    prepared.assets[asset]?.let { assetFiles[key] = it }
  }
  put("logo", appearance.optJSONObject("header"))
  put(
    "background",
    appearance.optJSONObject("background")
  )
  val navigation = appearance.optJSONObject("navigation")
  put("back", navigation?.optJSONObject("back"))
  put("home", navigation?.optJSONObject("home"))
  val orderType = appearance.optJSONObject("orderType")
  put("dineIn", orderType?.optJSONObject("dineIn"))
  // The JSON key is "takeout", but the role key is "takeOut".
  put("takeOut", orderType?.optJSONObject("takeout"))
  put("modeDineIn", orderType?.optJSONObject("dineInIndicator"))
  put("modeTakeOut", orderType?.optJSONObject("takeoutIndicator"))
  val attract = appearance.optJSONObject("attract") ?: JSONObject()
  val slides = attract.optJSONArray("slides")
  val slideEntries = mutableListOf<MediaEntry>()
  if (slides != null) for (index in 0 until slides.length()) {
    val slide = slides.getJSONObject(index)
    if (!slide.optBoolean("enabled")) continue
    slideEntries.add(
      MediaEntry(
        durationSeconds = if (slide.isNull("durationSeconds")) {
          attract.optInt("defaultDurationSeconds", 10)
        } else {
          slide.getInt("durationSeconds")
        },
        id = slide.getString("id"),
        type = "image",
        file = prepared.assets.getValue(slide.getString("assetId")),

        fit = slide.optString("fit", "COVER")
      )
    )
  }
  return MediaSyncResult(
    entries = slideEntries,
    updated = 0,
    unchanged = prepared.assets.size,
    failed = 0,
    assets = assetFiles
  )
}
