/*
 * Keeps a local cache of product and category images named by a menu JSON, and looks up cached
 * files for display. syncProductImages collects image references from the menu and hands them to a
 * LocalMediaStore under a revision derived from their contents. It downloads the bytes over HTTPS,
 * stamps the menu with the store's tenant and that revision, and saves diagnostics to preferences.
 * cachedProductImages returns files only when the menu's tenant matches the store's, so an
 * unstamped menu yields an empty map.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Defaults to an empty map when no value is provided higher in the composition.
 */
val LocalProductImages = staticCompositionLocalOf<Map<String, File>> { emptyMap() }
/**
 * Held by every non-legacy sync, so two syncs never prepare the store at the same time.
 */
private val productImageSyncMutex = Mutex()
private fun productStore(context: Context, config: JSONObject) =
    LocalMediaStore(File(context.filesDir, "platform-media"), LocalMediaStore.tenant(config))

/**
 * Any thrown failure yields an empty map instead of an exception.
 */
fun cachedProductImages(context: Context, menu: JSONObject?, config: JSONObject): Map<String, File> =
    runCatching {
        val store = productStore(context, config)
        if (menu?.optString("_mediaTenant") != store.tenant) emptyMap()
        else store.cached(menu.optString("_mediaRevision"))
    }.getOrDefault(emptyMap())

suspend fun syncProductImages(
    context: Context,
    menu: JSONObject?,
    force: Boolean,
    enrolledConfig: JSONObject? = null
): ProductImageSync {
    // With no enrolled config and an active legacy bridge, the legacy path does the whole sync and
    // the mutex is never taken.
    if (enrolledConfig == null && LegacyBridge.active(context)) return legacySyncProductImages(context, menu, force)
    return productImageSyncMutex.withLock { withContext(Dispatchers.IO) {
    if (menu == null) return@withContext ProductImageSync(0, 0, 0)
    val config = enrolledConfig ?: runCatching {
        // A missing or unparsable saved config falls back to an empty object.
        JSONObject(context.getSharedPreferences("kiosk", Context.MODE_PRIVATE).getString("config", "{}")!!)
    }.getOrDefault(JSONObject())
    val store = runCatching { productStore(context, config) }.getOrNull()
        ?: return@withContext ProductImageSync(0, 0, 1)
    // Hashes a copy of the menu with the stamp keys removed, so stamping the menu does not change
    // the fallback version.
    val policy = JSONObject(menu.toString()).apply { remove("_mediaTenant"); remove("_mediaRevision") }
    val policyHash = MessageDigest.getInstance("SHA-256").digest(policy.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }
    val refs = mutableListOf<LocalMediaStore.Reference>(); val urls = linkedMapOf<String, String>()
    listOf("items", "categories").forEach { key -> val values = menu.optJSONArray(key) ?: return@forEach
        repeat(values.length()) { index -> val item = values.optJSONObject(index) ?: return@repeat
            // Only https URLs are used, and a URL already seen in an earlier item or category is
            // skipped.
            val url = item.optString("imageUrl"); if (!url.startsWith("https://") || urls.containsKey(url)) return@repeat
            val slot = item.optString("imageId").ifBlank { item.optString("id") }; if (slot.isBlank()) return@repeat
            // For example, an item with no imageVersion or version in a menu whose revisionId is
            // r7 gets the version r7 followed by its URL.
            val revision = item.optString("imageVersion").ifBlank { item.optString("version")
                .ifBlank { menu.optString("revisionId").ifBlank { menu.optString("catalogRevisionId").ifBlank { "legacy-snapshot:$policyHash" } } } }
            // A hash is kept only when it is 64 lowercase hex characters; otherwise it is null.
            val hash = item.optString("imageHash").takeIf { it.matches(Regex("[a-f0-9]{64}")) }
            refs += LocalMediaStore.Reference(url, slot, "$revision:$url", hash); urls[url] = url }}
    // The revision changes whenever any reference's identity, version or hash changes.
    val menuVersion = MessageDigest.getInstance("SHA-256").digest(
        refs.joinToString("|") { "${it.identity}${it.version}${it.hash ?: ""}" }.toByteArray()
    ).joinToString("") { "%02x".format(it) }
    val revision = "catalog:$menuVersion"; var attempts = 1
    val result = store.prepare(revision, refs) { ref -> var bytes = ByteArray(0)
        // attempts keeps the highest attempt number the retry helper reports across all downloads.
        runBlocking { boundedSyncRetry({ attempts = maxOf(attempts, it) }) {
        productDownloads.newCall(Request.Builder().url(urls.getValue(ref.slot)).build())
            .execute().use { response ->
                if (!response.isSuccessful) throw IOException("PRODUCT_MEDIA_HTTP_${response.code}")
                val body = response.body ?: throw IOException("PRODUCT_MEDIA_EMPTY")
                // Each image is capped at 8 MiB
                bytes = body.byteStream().use { input -> ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var total = 0
                    while (true) { val read = input.read(buffer); if (read < 0) break; total += read
                        if (total > 8_388_608) throw IOException("PRODUCT_MEDIA_TOO_LARGE"); output.write(buffer, 0, read) }
                }.toByteArray() }
            } } }; bytes
    }
    // Stamping the caller's menu lets cachedProductImages accept it for this tenant and revision.
    menu.put("_mediaTenant", store.tenant).put("_mediaRevision", revision)
    val failed = result.failed
    context.getSharedPreferences("kiosk", Context.MODE_PRIVATE).edit().putString("productMediaDiagnostics",
        JSONObject().put("revision", revision).put("requiredAssets", refs.size)
            .put("assetsReady", result.files.size).put("assetsFailed", failed)
            .put("cacheBytes", store.bytes()).put("lastKnownGoodAssets", result.lastGood)
            .put("placeholderCount", failed - result.lastGood)
            .put("observedAt", System.currentTimeMillis()).toString()
    ).apply(); ProductImageSync(result.updated, result.unchanged, failed, attempts)
    } }
}
/**
 * OkHttp does not retry failed connections itself, so the only retries here come from
 * boundedSyncRetry.
 */
private val productDownloads = OkHttpClient.Builder().connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
    .readTimeout(6, java.util.concurrent.TimeUnit.SECONDS).callTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
    .retryOnConnectionFailure(false).build()
