/*
 * Downloads customer-chosen fonts into app-private storage, verifies them, and turns them into
 * Compose font families, falling back to the bundled dusha font. prepare streams a font over HTTPS
 * into a temp file and checks its declared size, SHA-256 and signature. It then renames the file
 * to "<hash>.ttf". family resolves a font JSON to that cached file, then tries the last-good
 * record, then the bundled font. rememberGood stores the last-good record only once the file
 * exists, so it belongs after a successful prepare.
 */
package com.quamebex.kiosk

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object CustomerFontCache {
    internal val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    /**
     * Creates the directory on each call, so callers can read or write in it without checking that
     * it exists.
     */
    internal fun root(context: Context) = File(context.filesDir, "customer-fonts").apply { mkdirs() }
    private fun digest(file: File): String {
        val sha = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(8192)
            while (true) { val read = stream.read(buffer); if (read < 0) break; sha.update(buffer, 0, read) }
        }
        return sha.digest().joinToString("") { "%02x".format(it) }
    }
    /**
     * Any failure gives false rather than throwing: a size outside 28 bytes to 20 MiB, a hex
     * digest that differs, a wrong signature, or Typeface rejecting the file.
     */
    fun valid(file: File, hash: String) = runCatching {
        require(file.length() in 28L..(20L * 1024L * 1024L))
        require(digest(file) == hash)
        file.inputStream().use {
            // TrueType (00 01 00 00) or CFF-based OpenType ("OTTO") signature
            val signature = ByteArray(4); require(it.read(signature) == 4)
            require(signature.contentEquals(byteArrayOf(0, 1, 0, 0)) || String(signature, Charsets.US_ASCII) == "OTTO")
        }
        Typeface.createFromFile(file)
    }.isSuccess

    fun family(context: Context, font: JSONObject): FontFamily {
        // A font with no id also counts as dusha.
        if (font.optString("id", "dusha") == "dusha") return FontFamily(Font(R.font.dusha_v5))
        val hash = font.optString("hash"); val file = File(root(context), "$hash.ttf")
        // The regex limits the file name to 64 lowercase hex characters, the same form digest
        // produces.
        if (hash.matches(Regex("[a-f0-9]{64}")) && valid(file, hash))
            return runCatching { FontFamily(Font(file)) }.getOrDefault(FontFamily(Font(R.font.dusha_v5)))
        val last = File(root(context), "last-good.json")
        val previous = runCatching { JSONObject(last.readText()) }.getOrNull()
        // The hash comparison limits recursion to one level. If the previous file is also invalid,
        // the nested call reads the same record and finds an equal hash, so it returns the bundled
        // font.
        if (previous != null && previous.optString("hash") != hash) return family(context, previous)
        return FontFamily(Font(R.font.dusha_v5))
    }

    suspend fun prepare(context: Context, font: JSONObject) = withContext(Dispatchers.IO) {
        if (font.optString("id", "dusha") == "dusha") return@withContext
        val hash = font.getString("hash"); require(hash.matches(Regex("[a-f0-9]{64}"))); val final = File(root(context), "$hash.ttf")
        if (valid(final, hash)) return@withContext
        val url = font.getString("url").also { require(it.startsWith("https://")) }; val bytes = font.getLong("bytes")
        require(bytes in 28L..(20L * 1024L * 1024L))
        // Only .ttf files count, so temp files and JSON are excluded. With 45 MiB cached, a 6 MiB
        // font fails this check.
        val cached = root(context).listFiles()?.filter { it.extension == "ttf" }?.sumOf { it.length() } ?: 0L
        check(cached + bytes <= 50L * 1024L * 1024L) { "Font cache is full; previous font retained" }
        val temp = File(root(context), "$hash.tmp")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) error("Font download failed")
                response.body!!.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(8192); var count = 0L
                        while (true) {
                            val read = input.read(buffer); if (read < 0) break
                            // Checking per chunk stops an oversized body before it is written out,
                            // and the check after the loop rejects a short one.
                            count += read; check(count <= bytes); output.write(buffer, 0, read)
                        }
                        check(count == bytes)
                    }
                }
            }
            if (!valid(temp, hash)) error("Font validation failed")
            // After the rename, the finally block finds nothing at the temp path, so it only
            // removes leftovers from failed attempts.
            check(temp.renameTo(final))
        } finally { temp.delete() }
    }

    @Throws(IOException::class)
    fun rememberGood(context: Context, font: JSONObject) {
        if (font.optString("id", "dusha") == "dusha") return
        val hash = font.optString("hash"); val fontFile = File(root(context), "$hash.ttf")
        if (!fontFile.isFile) return
        // Writing a temp file and renaming it replaces last-good.json as a whole, so family reads
        // the old or the new record.
        val temp = File(root(context), "last-good.tmp"); temp.writeText(font.toString())
        check(temp.renameTo(File(root(context), "last-good.json")))
    }
}
