/*
 * Collects https image URLs from a menu's "items" and "categories" arrays, preloads each through
 * Coil, and tallies the outcomes. legacySyncProductImages holds a module-wide mutex, then starts
 * one coroutine per distinct URL in fetchProductImage. That function holds a shared two-permit
 * semaphore while boundedSyncRetry runs loadProductImage. Each outcome string is counted into
 * ProductImageSync, together with the highest attempt number reported.
 */
package com.bribetec.kiosk

import android.content.Context
import coil.Coil
import coil.decode.DataSource
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Serializes whole syncs, so a second call suspends until the running one returns.
 */
private val legacyProductImageSyncMutex = Mutex()

suspend fun legacySyncProductImages(context: Context, menu: JSONObject?, force: Boolean): ProductImageSync {
    legacyProductImageSyncMutex.withLock {
        return coroutineScope {
            // The linked set drops duplicates in first-seen order, so an image shared by an item
            // and a category loads once.
            val urls = linkedSetOf<String>()
            listOf("items", "categories").forEach { key ->
                val list = menu?.optJSONArray(key)
                if (list != null) {
                    for (index in 0 until list.length()) {
                        val imageUrl = list.optJSONObject(index)?.optString("imageUrl").orEmpty()
                        // A missing imageUrl becomes "" and is skipped like any non-https value; a
                        // null menu gives no URLs and all counts zero.
                        if (imageUrl.startsWith("https://")) urls += imageUrl
                    }
                }
            }
            val gate = Semaphore(2)
            // Highest retry attempt reached by any image
            val maxAttempts = AtomicInteger(1)
            val results = urls.map { url ->
                async { fetchProductImage(gate, maxAttempts, context, url, force) }
            }.awaitAll()
            ProductImageSync(
                updated = results.count { it == "updated" },
                unchanged = results.count { it == "unchanged" },
                failed = results.count { it == "failed" },
                attempts = maxAttempts.get(),
            )
        }
    }
}

private suspend fun fetchProductImage(gate: Semaphore, maxAttempts: AtomicInteger, context: Context, url: String, force: Boolean): String {
    gate.acquire()
    return try {
        // The callback keeps the largest attempt seen across all URLs, e.g. attempts 1, 3 and 2
        // leave 3.
        boundedSyncRetry({ attempt -> maxAttempts.accumulateAndGet(attempt) { a, b -> max(a, b) } }) {
            loadProductImage(context, url, force)
        }
    } catch (error: Exception) {
        // Cancellation must propagate to the scope; any other error, including exhausted retries,
        // counts as "failed".
        if (error is CancellationException) throw error
        "failed"
    } finally {
        // Released in finally so a failing or cancelled load never leaks a permit.
        gate.release()
    }
}

private suspend fun loadProductImage(context: Context, url: String, force: Boolean): String =
    try {
        withTimeout(8500L) {
            val loader = Coil.imageLoader(context)
            val request = ImageRequest.Builder(context)
                .data(url)
                .size(900, 900)
                .diskCachePolicy(if (force) CachePolicy.WRITE_ONLY else CachePolicy.ENABLED)
                .memoryCachePolicy(if (force) CachePolicy.WRITE_ONLY else CachePolicy.ENABLED)
                .build()
            when (val result = loader.execute(request)) {
                is SuccessResult -> if (result.dataSource == DataSource.NETWORK) "updated" else "unchanged"
                is ErrorResult -> throw result.throwable
                else -> "failed"
            }
        }
    } catch (error: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so without this conversion
        // fetchProductImage would rethrow a timeout instead of treating it as an ordinary failure.
        throw SocketTimeoutException("Product image timeout")
    }
