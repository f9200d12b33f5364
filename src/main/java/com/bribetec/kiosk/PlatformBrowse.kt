/*
 * Builds the browse JSON for the kiosk from the presentation. Each category image is pointed at a
 * "platform-asset:" reference, and the result is tagged with the media tenant, the admission
 * binding and both revision ids. A category asset must be declared in the manifest and must equal
 * the appearance's categoryImages entry for that category.
 */
package com.bribetec.kiosk

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun platformBrowse(config: JSONObject): JSONObject {
  val presentation = config.getJSONObject("presentation")
  val browse = JSONObject(
    presentation.getJSONObject("browse").toString()
  )
  val mappings = presentation
    .getJSONObject("appearance")
    .optJSONObject("categoryImages") ?: JSONObject()
  val manifest = presentation.getJSONArray("assetManifest")
  val declared = (0 until manifest.length())
    .map { manifest.getJSONObject(it).getString("id") }
    .toSet()
  val categories = browse.getJSONArray("categories")
  for (index in 0 until categories.length()) {
    val category = categories.getJSONObject(index)
    // A category whose assetId is null, missing or blank is left without an imageUrl.
    val asset = if (category.isNull("assetId")) "" else category.optString("assetId")
    if (asset.isBlank()) continue
    if (
      asset !in declared ||
      mappings.optString(category.getString("id")) != asset
    ) {
      throw IllegalArgumentException(
        "CATEGORY_ASSET_SCOPE_MISMATCH"
      )
    }
    category.put("imageUrl", "platform-asset:$asset")
  }
  // runCatching yields null when the tenant or binding cannot be derived, and put with a null
  // value removes the key instead of failing.
  return browse.put("_mediaTenant", runCatching {
    LocalMediaStore.tenant(config)
  }.getOrNull())
    .put("_admissionBinding", runCatching {
      admissionBinding(config)
    }.getOrNull())
    .put("revisionId", presentation.getString("catalogRevisionId"))
    .put(
      "presentationRevisionId",
      presentation.getString("revisionId")
    )
}
