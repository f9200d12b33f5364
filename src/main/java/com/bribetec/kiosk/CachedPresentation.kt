/*
 * Picks which config and cached media the kiosk shows at startup without downloading, and checks
 * whether cached menu data is ready to display. restoreCachedPresentation first tries media
 * already on disk for the current config. It then falls back to the stored last-known-good config,
 * but only when both configs point at the same tenant, kiosk and locations. When that fallback is
 * used, the restored config is written back as the active config. The menu helpers filter the
 * categories shown and order each category's products.
 */
package com.bribetec.kiosk

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

internal data class CachedPresentation(val config: KioskConfig, val media: MediaSyncResult, val usingLkg: Boolean)

internal fun restoreCachedPresentation(context: Context, current: KioskConfig): CachedPresentation {
    val preferences = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
    /**
     * Configs whose appearance lacks schemaVersion 1 skip the last-known-good path; an existing
     * platformMediaBinding preference makes them start with no media.
     */
    if (current.platformAppearance().optInt("schemaVersion") != 1) {
        if (preferences.getString("platformMediaBinding", null) != null) return emptyPresentation(current)
        return CachedPresentation(current, KioskMediaCache.cached(context), false)
    }
    localMedia(context, current)?.let { return CachedPresentation(current, it, false) }
    val last = runCatching {
        preferences.getString("lastKnownGoodConfig", null)?.let { KioskConfig(JSONObject(it)) }
    }.getOrNull() ?: return emptyPresentation(current)
    val currentRaw = JSONObject(current.raw())
    val lastRaw = JSONObject(last.raw())
    val sameProjection = runCatching {
        LocalMediaStore.tenant(currentRaw) == LocalMediaStore.tenant(lastRaw) &&
            currentRaw.getString("kioskId") == lastRaw.getString("kioskId") &&
            currentRaw.getJSONObject("location").getString("id") == lastRaw.getJSONObject("location").getString("id") &&
            currentRaw.getJSONObject("provider").getString("locationId") == lastRaw.getJSONObject("provider").getString("locationId")
    }.getOrDefault(false)
    if (!sameProjection) return emptyPresentation(current)
    val cached = localMedia(context, last) ?: return emptyPresentation(current)
    // Make the restored last-known-good config the active one.
    preferences.edit()
        .putString("config", last.raw())
        .putBoolean("presentationLkgActive", true)
        .commit()
    return CachedPresentation(last, cached, true)
}
private fun emptyPresentation(config: KioskConfig) =
    CachedPresentation(config, MediaSyncResult(emptyList(), 0, 0, 0, emptyMap()), false)
private fun localMedia(context: Context, config: KioskConfig): MediaSyncResult? = runCatching {
    // The callback always throws, so any path that calls it yields null and only files already on
    // disk count.
    platformAppearanceMedia(context, JSONObject(config.raw())) { throw IOException("LOCAL_CACHE_ONLY") }
}.getOrNull()
internal fun cachedPlatformDisplayReady(
    config: KioskConfig,
    menu: JSONObject?,
    assets: Map<String, File>,
    media: List<MediaEntry>,
    unresolvedPayment: Boolean,
) = !unresolvedPayment && startupConfigReady(config) && startupAssetsReady(assets, media, config) && runCatching {
    val raw = JSONObject(config.raw())
    raw.getString("kioskId")
    // Requires the menu's _mediaTenant to match the config's tenant and at least one item.
    menu?.optString("_mediaTenant") == LocalMediaStore.tenant(raw) && (menu?.optJSONArray("items")?.length() ?: 0) > 0
}.getOrDefault(false)
internal fun renderedMenuCategories(menu: JSONObject?): List<JSONObject> =
    menu?.optJSONArray("categories")?.objects().orEmpty().filter { category ->
        val data = category.optJSONObject("data")
        val type = category.optString("categoryType").ifBlank { data?.optString("categoryType").orEmpty() }
        // The isNull check keeps a JSON null parent from being read as text; a blank field falls
        // back to data.
        val parent = (if (category.isNull("parentId")) "" else category.optString("parentId")).ifBlank {
            if (data != null && !data.isNull("parentId")) data.optString("parentId") else ""
        }
        val visible = category.optBoolean("visible", true) && (data == null || data.optBoolean("presentationVisible", true))
        val topLevel = category.optBoolean("isTopLevel") || data?.optBoolean("isTopLevel") == true
        // Hides invisible categories and MENU_CATEGORY entries with no parent or marked top-level;
        // for example, a MENU_CATEGORY with parent "a" that is not top-level is kept.
        visible && !(type == "MENU_CATEGORY" && (parent.isBlank() || topLevel))
    }
internal fun categoryProducts(menu: JSONObject?, id: String): List<JSONObject> {
    // Products of a category that is not rendered are never returned.
    if (renderedMenuCategories(menu).none { it.optString("id") == id }) return emptyList()
    val products = menu?.optJSONArray("items")?.objects().orEmpty().filter { product ->
        (product.optJSONArray("categoryIds") ?: return@filter false).objectsOrStrings().contains(id)
    }
    fun ordinal(product: JSONObject) =
        product.optJSONObject("categoryOrdinals")?.optDouble(id, Double.MAX_VALUE) ?: Double.MAX_VALUE
    // A missing or non-numeric ordinal sorts last, and the stable sort keeps menu order for ties.
    return products.sortedWith { a, b -> compareValues(ordinal(a), ordinal(b)) }
}
