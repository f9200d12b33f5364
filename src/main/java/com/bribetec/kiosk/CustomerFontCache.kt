/*
 * Downloads, verifies and caches customer font files under the app's files directory, and turns a
 * JSON font description (id, hash, url, bytes) into a Compose FontFamily. prepare streams a
 * download to a temporary file, checks it with valid, then renames it to the hash-named .ttf.
 * family only reads the cache; if the file is missing or invalid, it falls back to the font
 * recorded by rememberGood, or else to the bundled font. So prepare must finish before family can
 * use a new font, and rememberGood records nothing until that file exists.
 */
package com.bribetec.kiosk

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object CustomerFontCache {
    /**
     * The call timeout caps the whole request, including reading the body, at 40 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    /**
     * Each call runs mkdirs, so the directory exists before any read or write.
     */
    private fun root(context: Context) = File(context.filesDir, "customer-fonts").apply { mkdirs() }

    private fun digest(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val b = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = input.read(b); if (n < 0) break; md.update(b, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives the 64-character
        // form that family and prepare require.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Any failed check, read error, or exception from Typeface.createFromFile yields false.
     * Accepted sizes run from 28 to 20,971,520 bytes.
     */
    fun valid(file: File, hash: String): Boolean = runCatching {
        require(file.length() in 28L..<20_971_521L)
        require(digest(file) == hash)
        file.inputStream().use {
            // TrueType (0x00010000) or CFF-based OpenType ("OTTO") signature
            val header = ByteArray(4); require(it.read(header) == 4)
            require(header.contentEquals(byteArrayOf(0, 1, 0, 0)) || String(header, Charsets.US_ASCII) == "OTTO")
        }
        Typeface.createFromFile(file)
        true
    }.getOrDefault(false)

    fun family(context: Context, font: JSONObject): FontFamily {
        // A missing id, or the bundled id, uses the packaged font without touching the cache.
        if (font.optString("id", "dusha") == "dusha") return FontFamily(Font(R.font.dusha_v5))
        val hash = font.optString("hash")
        if (hash.matches(Regex("[a-f0-9]{64}"))) {
            val file = File(root(context), "$hash.ttf")
            if (valid(file, hash)) {
                return runCatching { FontFamily(Font(file)) }.getOrDefault(FontFamily(Font(R.font.dusha_v5)))
            }
        }
        // Fall back to the last font that was known to work, if it differs from this one
        val last = File(root(context), "last-good.json")
        val prior = runCatching { JSONObject(last.readText()) }.getOrNull()
        // The hash comparison ends the recursion. If the recorded font is itself invalid, the
        // nested call reads the same record, sees an equal hash and returns the bundled font.
        if (prior != null && prior.optString("hash") != hash) return family(context, prior)
        return FontFamily(Font(R.font.dusha_v5))
    }

    suspend fun prepare(context: Context, font: JSONObject): Unit = withContext(Dispatchers.IO) {
        if (font.optString("id", "dusha") == "dusha") return@withContext
        val hash = font.getString("hash")
        require(hash.matches(Regex("[a-f0-9]{64}")))
        val final = File(root(context), "$hash.ttf")
        if (valid(final, hash)) return@withContext
        val url = font.getString("url")
        require(url.startsWith("https://"))
        val size = font.getLong("bytes")
        require(size in 28L..<20_971_521L)
        val used = root(context).listFiles()?.filter { it.extension == "ttf" }?.sumOf { it.length() } ?: 0L
        // Only .ttf files count toward the quota. For example, 45 MiB cached plus a 6 MiB font
        // exceeds 52,428,800 bytes and throws.
        if (used + size > 50 * 1024 * 1024) throw IllegalStateException("Font cache is full; previous font retained")
        val tmp = File(root(context), "$hash.tmp")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Font download failed")
                response.body!!.byteStream().use { input ->
                    tmp.outputStream().use { output ->
                        val b = ByteArray(DEFAULT_BUFFER_SIZE)
                        var total = 0L
                        while (true) {
                            val n = input.read(b); if (n < 0) break
                            // This aborts as soon as the server sends more than the declared size.
                            // The check after the loop rejects a short body.
                            total += n; check(total <= size); output.write(b, 0, n)
                        }
                        check(total == size)
                    }
                }
            }
            if (!valid(tmp, hash)) throw IllegalStateException("Font validation failed")
            // After a successful rename, the temporary file no longer exists, so the delete in
            // finally only cleans up after failures.
            if (!tmp.renameTo(final)) throw IllegalStateException("Check failed.")
        } finally { tmp.delete() }
    }

    fun rememberGood(context: Context, font: JSONObject) {
        if (font.optString("id", "dusha") == "dusha") return
        val hash = font.optString("hash"); if (!File(root(context), "$hash.ttf").isFile) return
        // The record is written to a temporary file and then renamed, rather than writing
        // last-good.json in place.
        val tmp = File(root(context), "last-good.tmp"); tmp.writeText(font.toString())
        if (!tmp.renameTo(File(root(context), "last-good.json"))) throw IllegalStateException("Check failed.")
    }
}
