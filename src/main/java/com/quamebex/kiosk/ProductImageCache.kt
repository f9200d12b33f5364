/*
 * Prefetches the menu's item and category images into Coil's caches and reports how many came from
 * the network, came from a cache or failed. One mutex-guarded call gathers distinct https image
 * URLs and loads them in parallel behind a two-permit semaphore. Each load runs inside
 * boundedSyncRetry with a timeout on each attempt. The per-URL outcome strings are then counted
 * into a ProductImageSync.
 */
package com.quamebex.kiosk

import android.content.Context

import coil.Coil
import coil.decode.DataSource
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.bribetec.kiosk.ProductImageSync
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

import org.json.JSONObject

/**
 * Held for the whole sync, so a second call waits until the first finishes instead of loading the
 * same images at the same time.
 */
private val productImageSyncMutex = Mutex()

internal suspend fun syncProductImages(
    context: Context,
    menu: JSONObject?,
    force: Boolean
): ProductImageSync = productImageSyncMutex.withLock {
    coroutineScope {
        // A set, so a URL listed under both items and categories is loaded and counted once; a
        // null menu or a missing array leaves it empty and every count at zero.
        val urls = buildSet {
            listOf("items", "categories").forEach { key ->
                val arr = menu?.optJSONArray(key) ?: return@forEach
                for (i in 0 until arr.length()) {
                    val url = arr.optJSONObject(i)?.optString("imageUrl").orEmpty()
                    // Non-https URLs are skipped, not counted as failed.
                    if (url.startsWith("https://")) add(url)
                }
            }
        }

        // Product images are optional. Two workers load them at a time; an
        // image that cannot be loaded is counted as failed instead of failing
        // the whole sync.
        val imageGate = Semaphore(2)
        // Starts at 1, so a sync with no images still reports 1; it keeps the highest value passed
        // to onAttempt across all images, e.g. 2 and then 3 gives 3.
        val imageAttempts = AtomicInteger(1)
        val images = urls.map { url ->
            async {
                imageGate.withPermit {
                    try {
                        boundedSyncRetry(onAttempt = { imageAttempts.accumulateAndGet(it, ::maxOf) }) {
                            try {
                                withTimeout(8_500L) {
                                    val loader = Coil.imageLoader(context)
                                    // With force, WRITE_ONLY stops Coil from reading cached
                                    // copies, so a success comes from the network and counts as
                                    // updated, while the image is still written to both caches.
                                    val request = ImageRequest.Builder(context)
                                        .data(url)
                                        .size(900, 900)
                                        .diskCachePolicy(
                                            if (force) CachePolicy.WRITE_ONLY else CachePolicy.ENABLED
                                        )
                                        .memoryCachePolicy(
                                            if (force) CachePolicy.WRITE_ONLY else CachePolicy.ENABLED
                                        )
                                        .build()
                                    when (val result = loader.execute(request)) {
                                        is SuccessResult ->
                                            if (result.dataSource == DataSource.NETWORK) {
                                                "updated"
                                            } else {
                                                "unchanged"
                                            }
                                        is ErrorResult -> throw result.throwable
                                        else -> "failed"
                                    }
                                }
                            } catch (_: TimeoutCancellationException) {
                                // TimeoutCancellationException is a CancellationException;
                                // converting it keeps the catch below from rethrowing it, so a
                                // slow image counts as failed instead of cancelling the sync.
                                throw SocketTimeoutException("Product image timeout")
                            }
                        }
                    } catch (e: CancellationException) {
                        // Cancellation of the caller propagates rather than being counted as a
                        // failed image.
                        throw e
                    } catch (_: Exception) {
                        "failed"
                    }
                }
            }
        }.awaitAll()
        // Each URL yields exactly one string, so the three counts add up to the number of distinct
        // URLs.
        ProductImageSync(
            updated = images.count { it == "updated" },
            unchanged = images.count { it == "unchanged" },
            failed = images.count { it == "failed" },
            attempts = imageAttempts.get()
        )
    }
}
