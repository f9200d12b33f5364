/*
 * Keeps a per-tenant disk cache of checked images, stored under their SHA-256, plus one JSON
 * manifest per revision that maps slots to those images. prepare resolves each Reference from
 * stored content or the caller's download, writes new files and the manifest through atomic moves,
 * and uses older manifests as fallbacks. cached rebuilds a revision's slot map from its manifest.
 * collect prunes unprotected files within a delete budget. All three share one process-wide lock.
 */
package com.bribetec.kiosk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class LocalMediaStore(private val root: File, val tenant: String) {
    data class Reference(val slot: String, val identity: String, val version: String, val hash: String?, val mime: String = "image/*", val required: Boolean = true)
    /**
     * One reference can add to both failed and lastGood when a download fails and an older asset
     * covers it.
     */
    data class Prepared(val revision: String, val files: Map<String, File>, val updated: Int, val unchanged: Int, val failed: Int, val lastGood: Int = 0)
    /**
     * Runs before the property initializers below, so the tenant is checked before it becomes a
     * directory name; output of tenant() that misses this pattern makes construction throw.
     */
    init { require(tenant.matches(Regex("(sandbox|production)-[0-9a-f-]{36}"))); root.mkdirs() }
    private val directory = File(root, tenant).also { it.mkdirs() }
    private val content = File(directory, "content").also { it.mkdirs() }
    private val manifests = File(directory, "revisions").also { it.mkdirs() }
    private val temporary = File(directory, "temporary").also { it.mkdirs() }
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun valid(bytes: ByteArray, mime: String = "image/*"): Boolean {
        if (bytes.size !in 12..8_388_608) return false
        val detected = when {
            bytes[0] == 0x89.toByte() && bytes.copyOfRange(1, 4).contentEquals("PNG".toByteArray()) -> "image/png"
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
            bytes.copyOfRange(0, 4).contentEquals("RIFF".toByteArray()) && bytes.copyOfRange(8, 12).contentEquals("WEBP".toByteArray()) -> "image/webp"
            else -> return false
        }
        if (mime != "image/*" && mime != detected) return false
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A failed bounds decode leaves width -1 and is rejected. 4000x4000 = 16,000,000 pixels
        // passes, while 5000x4000 = 20,000,000 fails although both sides are under 6,000.
        if (bounds.outWidth !in 1..6_000 || bounds.outHeight !in 1..6_000 || bounds.outWidth.toLong() * bounds.outHeight > 16_000_000) return false
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return false
        bitmap.recycle()
        return true
    }
    /**
     * NUL separators keep field boundaries apart. The key lets a reference without a hash reuse
     * the hash recorded for the same identity and version.
     */
    private fun source(reference: Reference) = sha("${reference.identity}\u0000${reference.version}\u0000${reference.hash.orEmpty()}".toByteArray())
    /**
     * Rehashes and revalidates the stored bytes, so an altered or truncated file counts as
     * missing.
     */
    private fun verified(hash: String, mime: String = "image/*"): File? {
        if (!hash.matches(Regex("[0-9a-f]{64}"))) return null
        val file = File(content, "$hash.image")
        if (!file.isFile || file.length() !in 1..8_388_608) return null
        val bytes = file.readBytes()
        return file.takeIf { sha(bytes) == hash && valid(bytes, mime) }
    }
    private fun read(revision: String) = runCatching { JSONObject(File(manifests, "${sha(revision.toByteArray())}.json").readText()) }.getOrNull()
    /**
     * Assets that no longer verify are dropped, so the map can be partial. A tenant or revision
     * mismatch yields nothing. A malformed asset empties the whole result through runCatching.
     */
    fun cached(revision: String) = synchronized(lock) { runCatching {
        val manifest = read(revision) ?: return@runCatching emptyMap<String, File>()
        if (manifest.optString("tenant") != tenant || manifest.optString("revision") != revision) return@runCatching emptyMap<String, File>()
        val assets = manifest.optJSONArray("assets") ?: return@runCatching emptyMap<String, File>()
        buildMap {
            for (index in 0 until assets.length()) {
                val asset = assets.getJSONObject(index)
                verified(asset.getString("hash"), asset.optString("mime", "image/*"))?.let { put(asset.getString("slot"), it) }
            }
        }
    }.getOrDefault(emptyMap()) }
    fun bytes() = content.listFiles().orEmpty().sumOf { it.length() }
    /**
     * ATOMIC_MOVE lets readers see either the old file or the complete new one; the move throws
     * rather than copying when it cannot be atomic. The finally delete matters only after a failed
     * write or move.
     */
    private fun atomic(file: File, bytes: ByteArray) {
        val pending = File(temporary, "${file.name}.part")
        try {
            pending.outputStream().use { it.write(bytes); it.flush() }
            Files.move(pending.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { pending.delete() }
    }
    /**
     * If a required reference fails, IOException escapes before the manifest is written, but
     * content already stored for earlier references stays.
     */
    fun prepare(revision: String, refs: List<Reference>, download: (Reference) -> ByteArray) = synchronized(lock) {
        require(revision.length in 1..200 && refs.size <= 1000 && refs.map { it.slot }.distinct().size == refs.size)
        val lastKnownGood = mutableMapOf<String, String>()
        val lastKnownAssets = mutableMapOf<String, JSONObject>()
        // Scans the 100 newest manifests. putIfAbsent keeps the newest entry per source and per
        // identity. Fallback entries never feed lastKnownGood. A malformed manifest is skipped,
        // possibly after some of its assets were recorded.
        manifests.listFiles().orEmpty().sortedByDescending { it.lastModified() }.take(100).forEach { previous ->
            runCatching {
                val assets = JSONObject(previous.readText()).getJSONArray("assets")
                for (index in 0 until assets.length()) {
                    val asset = assets.getJSONObject(index)
                    if (!asset.optBoolean("usingLastKnownGood")) lastKnownGood.putIfAbsent(asset.getString("source"), asset.getString("hash"))
                    lastKnownAssets.putIfAbsent(asset.getString("identity"), asset)
                }
            }
        }
        val assets = JSONArray(); val files = linkedMapOf<String, File>(); var updated = 0; var unchanged = 0; var failed = 0; var lastGood = 0
        refs.forEach { reference ->
            require(reference.slot.length in 1..2048 && reference.identity.length in 1..300 && reference.version.length in 1..2300)
            reference.hash?.let { require(it.matches(Regex("[0-9a-f]{64}"))) }
            val src = source(reference)
            // An explicit hash wins; otherwise a hash recorded for the same source lets an
            // unchanged reference skip the download.
            var hash = reference.hash ?: lastKnownGood[src]
            var file = hash?.let { verified(it, reference.mime) }
            var finalVersion = reference.version; var finalMime = reference.mime; var finalSource = src; var rollback = false
            if (file != null) unchanged++ else try {
                val bytes = download(reference)
                require(valid(bytes, reference.mime)) { "MEDIA_IMAGE_INVALID" }
                val actual = sha(bytes)
                reference.hash?.let { require(it == actual) { "MEDIA_HASH_MISMATCH" } }
                file = verified(actual, reference.mime) ?: run {
                    val target = File(content, "$actual.image")
                    // The cap is 512 MiB across all content. For example, 510 MiB stored plus a 3
                    // MiB image fails, and the catch below treats it as an ordinary failure.
                    require(bytes() + bytes.size <= 512L * 1024 * 1024) { "MEDIA_STORAGE_LIMIT" }
                    atomic(target, bytes); target
                }
                hash = actual; updated++
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                failed++
                if (reference.required) {
                    throw IOException("REQUIRED_MEDIA_NOT_READY", error)
                }
                // Fall back to the last stored asset with the same identity
                lastKnownAssets[reference.identity]?.let { fallbackAsset ->
                    val fallbackHash = fallbackAsset.optString("hash")
                    val fallbackMime = fallbackAsset.optString("mime", "image/*")
                    // The older asset is used only if its file still verifies against its own
                    // recorded mime; otherwise the reference is left out of files and the
                    // manifest.
                    verified(fallbackHash, fallbackMime)?.let { previous ->
                        file = previous; hash = fallbackHash; finalVersion = fallbackAsset.getString("version")
                        finalMime = fallbackMime; finalSource = fallbackAsset.getString("source"); rollback = true; lastGood++
                    }
                }
            }
            val preparedFile = file; val preparedHash = hash
            if (preparedFile != null && preparedHash != null) {
                files[reference.slot] = preparedFile
                // A later reference in this call with the same source then counts as unchanged and
                // is not downloaded again.
                if (!rollback) lastKnownGood[src] = preparedHash
                assets.put(JSONObject().put("slot", reference.slot).put("identity", reference.identity).put("version", finalVersion).put("requestedVersion", reference.version).put("source", finalSource).put("hash", preparedHash).put("mime", finalMime).put("required", reference.required).put("usingLastKnownGood", rollback))
            }
        }
        val file = File(manifests, "${sha(revision.toByteArray())}.json")
        atomic(file, JSONObject().put("tenant", tenant).put("revision", revision).put("assets", assets).toString().toByteArray())
        Prepared(revision, files, updated, unchanged, failed, lastGood)
    }
    fun collect(protectedRevisions: Set<String>, maximumDeletes: Int = 32): Int = synchronized(lock) {
        require(maximumDeletes in 0..128)
        val protected = mutableSetOf<String>()
        // If any protected revision lacks a readable, matching manifest, or any of its assets
        // lacks a valid hash, the call returns 0 before deleting anything. An empty set protects
        // nothing.
        protectedRevisions.forEach { revision -> val manifest = read(revision) ?: return@collect 0; if (manifest.optString("tenant") != tenant || manifest.optString("revision") != revision) return@collect 0; val assets = manifest.optJSONArray("assets") ?: return@collect 0; for (index in 0 until assets.length()) protected += assets.optJSONObject(index)?.optString("hash")?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }?.let { "$it.image" } ?: return@collect 0 }
        val manifestKeep = protectedRevisions.map { "${sha(it.toByteArray())}.json" }.toSet(); var deleted = 0; var operations = 0
        // One budget covers all three passes, with the oldest files first. With 32 allowed, 10
        // stale manifests and 40 unprotected images, 10 manifests and 22 images are deleted. The
        // call returns 22, and no part file is touched.
        manifests.listFiles().orEmpty().sortedBy { it.lastModified() }.forEach { if (operations < maximumDeletes && it.name !in manifestKeep && it.delete()) operations++ }
        content.listFiles().orEmpty().sortedBy { it.lastModified() }.forEach { if (operations < maximumDeletes && it.name !in protected && it.delete()) { deleted++; operations++ } }
        temporary.listFiles().orEmpty().forEach { if (operations < maximumDeletes && it.name.endsWith(".part") && System.currentTimeMillis() - it.lastModified() > 86_400_000L && it.delete()) operations++ }
        deleted
    }

    companion object {
        /**
         * Every instance shares this lock whatever its tenant, so all stores in the process run
         * one at a time.
         */
        private val lock = Any()
        fun tenant(config: JSONObject) = "${config.getJSONObject("provider").getString("environment")}-${config.getJSONObject("organization").getString("id")}"
    }
}
