/*
 * Reads a whole stream into memory but throws IOException once the total would pass the limit,
 * which defaults to 8 MiB.
 */
package com.bribetec.kiosk

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

internal fun boundedMediaBytes(input: InputStream, limit: Int = 8 * 1024 * 1024): ByteArray {
    require(limit > 0)
    val output = ByteArrayOutputStream(minOf(limit, DEFAULT_BUFFER_SIZE))
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The check runs before writing, so exactly limit bytes pass and one more byte throws.
        if (output.size() + read > limit) throw IOException("MEDIA_SIZE_LIMIT")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
