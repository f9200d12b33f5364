/*
 * Keeps a local copy of customer UI media, made up of role images and an attract playlist, in
 * filesDir/customer-ui-media, described by an active.json index. sync holds a mutex on the IO
 * dispatcher for the whole run: it reads the current index, downloads or reuses each declared item
 * after checking its id, hash, type, size, https URL and extension, and falls back to the
 * previously indexed file when an item fails. It then evicts files to stay under the 250 MiB total
 * and swaps in the new index. result and cached only read an index, keeping entries whose files
 * match the expected name pattern and exist with non-zero length.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.io.File
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Role-to-file map made available to composables; defaults to an empty map.
 */
val LocalCustomerAssets: ProvidableCompositionLocal<Map<String, File>> =
    staticCompositionLocalOf<Map<String, File>> { emptyMap() }

object KioskMediaCache {
    /**
     * Public, and sync holds it for the whole run, so two syncs never touch the directory or index
     * at the same time.
     */
    val mutex = Mutex()
    /**
     * Per-asset limit (150 MiB); maxTotal caps both the declared sizes in one sync and the
     * directory size on disk.
     */
    private const val maxAsset = 150L * 1024 * 1024
    private const val maxTotal = 250L * 1024 * 1024

    fun dir(context: Context) = File(context.filesDir, "customer-ui-media").apply { mkdirs() }
    /**
     * A missing or unparsable index yields an empty object, so result then returns no assets and
     * no entries.
     */
    fun index(root: File): JSONObject = try { JSONObject(File(root, "active.json").readText()) } catch (_: Throwable) { JSONObject() }
    val roles = setOf("back", "home", "logo", "background", "dineIn", "takeOut", "modeDineIn", "modeTakeOut", "imagePlaceholder")
    /**
     * Accepts only names like "logo-" followed by 64 lowercase hex characters and ".png", which is
     * the form sync writes; anything else, or a missing or empty file, gives null.
     */
    private fun validFile(root: File, value: String): File? = value.takeIf { it.matches(Regex("[a-zA-Z0-9_-]+-[0-9a-f]{64}\\.(png|jpg|jpeg|webp|mp4|webm)")) }?.let { File(root, it) }?.takeIf { it.isFile && it.length() > 0 }
    fun result(root: File, snapshot: JSONObject, updated: Int = 0, unchanged: Int = 0, failed: Int = 0): MediaSyncResult {
        val assets = linkedMapOf<String, File>()
        val declared = snapshot.optJSONObject("assets") ?: JSONObject()
        // Roles outside the fixed set are ignored, and roles whose file is invalid are left out of
        // the map.
        roles.forEach { role -> validFile(root, declared.optString(role))?.let { assets[role] = it } }
        val entries = mutableListOf<MediaEntry>()
        val playlist = snapshot.optJSONArray("playlist") ?: JSONArray()
        for (i in 0 until playlist.length()) {
            val item = playlist.optJSONObject(i) ?: continue
            // Missing fields default to 12 seconds and durationOverride true; an item whose file
            // fails validFile is dropped.
            validFile(root, item.optString("file"))?.let { entries += MediaEntry(item.optString("id"), item.optString("type"), it, item.optInt("durationSeconds", 12), item.optBoolean("durationOverride", true)) }
        }
        return MediaSyncResult(entries, updated, unchanged, failed, assets)
    }
    fun cached(context: Context): MediaSyncResult { val root = dir(context); return result(root, index(root)) }
    /**
     * Reset at the start of each sync and set to the last download error seen, so it describes
     * only the latest run.
     */
    var lastFailure = ""
        private set
    var lastAttemptCount = 1
        private set
    /**
     * Uses HTTP/1.1 only, keeps no idle connections and does not retry failed connections;
     * requests also send Connection: close.
     */
    private val downloads: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1)).connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS)).retryOnConnectionFailure(false).build()
    suspend fun sync(context: Context, config: KioskConfig, force: Boolean = false, retained: Set<File> = emptySet()): MediaSyncResult = withContext(Dispatchers.IO) {
        mutex.withLock {
            lastAttemptCount = 1
            lastFailure = ""
            val root = dir(context); val old = result(root, index(root))
            var updated = 0; var reused = 0; var failed = 0; var declaredBytes = 0L
            // Returns a file whose length and SHA-256 match the item, either reused or freshly
            // downloaded, or null after counting a failure.
            suspend fun download(item: JSONObject): File? {
                val id = item.optString("id"); val hash = item.optString("hash"); val type = item.optString("type")
                val url = item.optString("url"); val size = item.optLong("bytes")
                val extension = runCatching { URL(url).path.substringAfterLast('.').lowercase() }.getOrDefault("")
                // Example: with a 150 MiB asset already counted, a 120 MiB one is rejected because
                // 270 MiB exceeds maxTotal.
                val allowed = Regex("[a-zA-Z0-9_-]{1,80}").matches(id) && Regex("[0-9a-f]{64}").matches(hash) &&
                    type in setOf("image", "video") && size in 1..maxAsset && declaredBytes + size <= maxTotal &&
                    url.startsWith("https://") && extension in if (type == "video") setOf("mp4", "webm") else setOf("png", "jpg", "jpeg", "webp")
                if (!allowed) { failed++; return null }
                // Counted before the transfer, so an item that later fails still uses up its share
                // of the total.
                declaredBytes += size
                val target = File(root, "$id-$hash.$extension")
                // With force set, even a verified existing file is downloaded again.
                if (target.isFile && target.length() == size && sha256(target) == hash && !force) { reused++; return target }
                // The download goes to a .part file that is always deleted in the finally block;
                // after a successful rename it no longer exists.
                val temp = File(root, "${target.name}.part")
                try {
                    // Records the highest attempt number the callback reports, across all items in
                    // this sync.
                    boundedSyncRetry({ lastAttemptCount = maxOf(lastAttemptCount, it) }) {
                        val call = downloads.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").header("Connection", "close").build())
                        try {
                            call.execute().use { response ->
                                if (!response.isSuccessful) throw KioskApiException(response.code, "MEDIA_HTTP_ERROR")
                                // Stops as soon as the stream passes the declared size instead of
                                // writing an oversized file.
                                response.body!!.byteStream().use { input -> FileOutputStream(temp).use { output ->
                                    var total = 0L; val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                    while (true) { val read = input.read(buffer); if (read < 0) break; total += read
                                        if (total > size) throw IllegalStateException("Asset size limit"); output.write(buffer, 0, read) }
                                } }
                            }
                            if (temp.length() != size || sha256(temp) != hash) throw IOException("Asset incomplete/checksum mismatch")
                        } finally { call.cancel() }
                    }
                    // Reads only the bounds: 10000x10000 (100,000,000 pixels) passes, while
                    // 10001x10000 fails.
                    if (type == "image") BitmapFactory.Options().run { inJustDecodeBounds = true; BitmapFactory.decodeFile(temp.path, this)
                        if (outWidth <= 0 || outHeight <= 0 || outWidth.toLong() * outHeight > 100_000_000L) throw IllegalStateException("Invalid image") } else MediaMetadataRetriever().run {
                            try { setDataSource(temp.path); if ((extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) <= 0L) throw IllegalStateException("Invalid video") } finally { release() } }
                    // Rename puts the file in place in one step, so a reader never sees a
                    // half-written target.
                    if (!temp.renameTo(target)) throw IllegalStateException("Asset atomic replacement failed")
                    updated++; return target
                } catch (error: Exception) {
                    // Cancellation is rethrown so the coroutine stops instead of counting a
                    // failure.
                    if (error is CancellationException) throw error
                    lastFailure = "${error::class.java.simpleName}: ${(error as? KioskApiException)?.let { "HTTP ${it.statusCode}" } ?: error.message?.substringBefore(" on https://")?.take(140)}"
                    failed++; return null
                } finally { temp.delete() }
            }
            val assets = JSONObject(); val downloaded = JSONArray()
            val customerUi = JSONObject(config.raw()).optJSONObject("customerUi")
            val declaredAssets = customerUi?.optJSONArray("assets") ?: JSONArray()
            val assetRoles = LinkedHashSet<String>()
            for (i in 0 until declaredAssets.length()) {
                val item = declaredAssets.optJSONObject(i) ?: continue
                val role = item.optString("role")
                // Only the first item for each known role is used; later duplicates are skipped.
                if (role !in roles || !assetRoles.add(role)) continue
                (download(item) ?: old.assets[role])?.let { assets.put(role, it.name) }
            }
            // Roles not declared in this config keep their previously indexed file.
            roles.forEach { role -> if (!assets.has(role)) old.assets[role]?.let { assets.put(role, it.name) } }
            // Takes customerUi.attract.items when present, otherwise config.media().
            val attractSource = customerUi?.optJSONObject("attract")?.optJSONArray("items") ?: config.media() ?: JSONArray()
            val attractItems = (0 until attractSource.length()).mapNotNull { index -> attractSource.optJSONObject(index) }
                .filter { it.optBoolean("enabled", true) }.sortedWith(compareBy<JSONObject>({ it.optInt("order") }, { it.optString("id") }))
            for (source in attractItems) {
                val id = source.optString("id")
                val oldEntry = old.entries.firstOrNull { it.id == id }
                // A failed download reuses the old entry with the same id; with no such entry the
                // item is skipped.
                val file = download(source) ?: oldEntry?.file ?: continue
                // The old type is kept when the old file is reused; durations are clamped, so 200
                // becomes 120, 1 becomes 3 and a missing value becomes 12.
                downloaded.put(JSONObject().put("id", source.optString("id")).put("type", if (oldEntry != null && file == oldEntry.file) oldEntry.type else source.optString("type")).put("file", file.name)
                    .put("durationSeconds", source.optInt("durationSeconds", 12).coerceIn(3, 120)).put("durationOverride", source.optBoolean("durationOverride", true)))
            }
            // If attract items were declared but none could be used, the whole previous playlist
            // is kept.
            if (attractItems.isNotEmpty() && downloaded.length() == 0) old.entries.forEach { entry ->
                downloaded.put(JSONObject().put("id", entry.id).put("type", entry.type).put("file", entry.file.name).put("durationSeconds", entry.durationSeconds).put("durationOverride", entry.durationOverride))
            }
            val snapshot = JSONObject().put("assets", assets).put("playlist", downloaded)
            // Files the caller retains or the current index references; the last-resort pass below
            // never deletes them.
            val protected = retained.map { it.name }.toSet() + old.assets.values.map { it.name }.toSet() + old.entries.map { it.file.name }.toSet()
            val installed = result(root, snapshot)
            val keepForQuota = protected + installed.assets.values.map { it.name }.toSet() + installed.entries.map { it.file.name }.toSet()
            // Oldest first, leaving out the index and any .part files.
            val targets = root.listFiles()?.filter { it.isFile && it.name != "active.json" && it.extension != "part" }?.sortedBy { it.lastModified() }.orEmpty()
            var total = targets.sumOf { it.length() }
            // Evict the oldest files that neither the old nor the new index references until under quota.
            targets.forEach { file -> if (total > maxTotal && file.name !in keepForQuota) { total -= file.length(); file.delete() } }
            // Still over quota: keep the previous index and count the sync as failed.
            if (total > maxTotal) { targets.forEach { file -> if (total > maxTotal && file.exists() && file.name !in protected) { total -= file.length(); file.delete() } }; old.copy(updated = 0, failed = failed + 1) }
            else {
                // Writes the index to a .part file and renames it over active.json; if the rename
                // fails, sync throws.
                val part = File(root, "active.json.part"); part.writeText(snapshot.toString()); if (!part.renameTo(File(root, "active.json"))) throw IllegalStateException("Asset index save failed"); result(root, snapshot, updated, reused, failed)
            }
        }
    }
    /**
     * Lowercase hex of 64 characters, the same form as the hash checked on download.
     */
    internal fun sha256(file: File) = MessageDigest.getInstance("SHA-256").let { digest ->
        file.inputStream().use { input -> val buffer = ByteArray(8192); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        digest.digest().joinToString("") { "%02x".format(it) }
    }
}
