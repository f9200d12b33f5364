/*
 * Validates a presentation revision and stores its images through LocalMediaStore. prepare first
 * checks each manifest entry's id, hash, path and uniqueness, building a map from asset id to
 * download path. It then checks that every assetId in the appearance, and each relevant category
 * mapping, is declared. The store fetches assets through the download callback, whose bytes must
 * match the declared width and height. Each stored file is measured again before a copy of the
 * appearance and the file map are returned.
 */
package com.bribetec.kiosk

import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

/**
 * Validates a presentation revision and caches its assets. Any invalid asset
 * fails the whole revision.
 */
class PlatformAppearanceCache(private val root: File) {
  @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
  fun prepare(
    config: JSONObject,
    download: (String) -> ByteArray
  ): PreparedAppearance {
    val presentation = config.getJSONObject("presentation")
    val revision = presentation.getString("revisionId")
    // The revision id and each asset id must be 36 characters of hex digits and hyphens; require
    // throws IllegalArgumentException otherwise.
    require(Regex("[a-fA-F0-9-]{36}").matches(revision))
    val assets = presentation.getJSONArray("assetManifest")
    require(assets.length() <= 1040)
    val source = mutableMapOf<String, String>()
    val durable = ArrayList<LocalMediaStore.Reference>()
    for (index in 0 until assets.length()) {
      val asset = assets.getJSONObject(index)
      val id = asset.getString("id")
      val hash = asset.getString("contentHash")
      require(
        Regex("[a-fA-F0-9-]{36}").matches(id) &&
          Regex("[a-f0-9]{64}").matches(hash)
      )
      if (id in source) {
        throw IllegalArgumentException(
          "DUPLICATE_PRESENTATION_ASSET"
        )
      }
      val path = asset.getString("path")
      val kioskId = config.getString("kioskId")
      // An asset must come from this kiosk's own path; for example, kiosk "k1" and asset A require
      // "/v1/devices/k1/presentation-assets/A".
      require(
        path ==
          "/v1/devices/$kioskId/presentation-assets/$id"
      )
      source[id] = path
      durable.add(
        LocalMediaStore.Reference(id, id, hash, hash, asset.optString("mime", "image/webp"))
      )
    }
    val appearance = presentation.getJSONObject("appearance")
    checkAssetReferences(source, appearance)
    appearance.optJSONObject("categoryImages")?.let { mapping ->
      val browse = presentation.optJSONObject("browse")
      val categories = browse?.optJSONArray("categories")?.let { array ->
        (0 until array.length()).map {
          array.getJSONObject(it).getString("id")
        }.toSet()
      }
      // Mappings for categories not listed in browse are skipped; with no category list, every
      // mapping entry is checked.
      mapping.keys().forEach { category ->
        if ((categories == null || category in categories) &&
          mapping.getString(category) !in source
        ) {
          throw IllegalArgumentException("PRESENTATION_ASSET_MISSING")
        }
      }
    }
    val result = LocalMediaStore(
      root,
      LocalMediaStore.tenant(config)
    ).prepare(
      revision = "presentation:$revision",
      refs = durable
    ) { reference ->
      val bytes = download(source.getValue(reference.slot))
      // The matching manifest entry is found by a linear scan; first throws NoSuchElementException
      // if none matches.
      val expected = (0 until assets.length())
        .map { assets.getJSONObject(it) }
        .first { it.getString("id") == reference.identity }
      // inJustDecodeBounds fills only outWidth and outHeight from the image header, without
      // allocating pixels; bytes that cannot be decoded leave both at -1.
      val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
      }
      BitmapFactory.decodeByteArray(
        bytes,
        0,
        bytes.size,
        options
      )
      if (options.outWidth != expected.getInt("width") ||
        options.outHeight != expected.getInt("height")
      ) {
        throw IllegalArgumentException(
          "PRESENTATION_DIMENSION_MISMATCH"
        )
      }
      bytes
    }
    // Each manifest entry is measured again from the stored file; getValue throws if the store
    // returned no file for that id.
    for (index in 0 until assets.length()) {
      val asset = assets.getJSONObject(index)
      val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
      }
      BitmapFactory.decodeFile(
        result.files.getValue(asset.getString("id")).path,
        options
      )
      if (
        options.outWidth != asset.getInt("width") ||
        options.outHeight != asset.getInt("height")
      ) {
        throw IllegalArgumentException(
          "PRESENTATION_DIMENSION_MISMATCH"
        )
      }
    }
    return PreparedAppearance(
      revisionId = revision,
      appearance = JSONObject(appearance.toString()),
      assets = result.files
    )
  }
  @Throws(JSONException::class)
  private fun checkAssetReferences(
    source: Map<String, String>,
    value: Any?
  ) {
    // Walks objects and arrays recursively, so an "assetId" key at any depth must be null or name
    // a manifest asset; all other values are only descended into.
    when (value) {
      is JSONObject -> value.keys().forEach { key ->
        if (key == "assetId") {
          if (
            !value.isNull(key) &&
            value.getString(key) !in source
          ) {
            throw IllegalArgumentException(
              "PRESENTATION_ASSET_MISSING"
            )
          }
        }
        checkAssetReferences(source, value.opt(key))
      }
      is org.json.JSONArray -> for (index in 0 until value.length()) {
        checkAssetReferences(source, value.opt(index))
      }
    }
  }
}
