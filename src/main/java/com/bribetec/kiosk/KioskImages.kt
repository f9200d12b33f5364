/*
 * Builds the kiosk's Coil image loader and a composable that turns an image key into a local file
 * and shows it, with a customer or bundled placeholder standing in while loading, on error and
 * when there is no file. The loader combines short network timeouts, size-capped memory and disk
 * caches and ImageTimeoutInterceptor, which turns loads longer than 8 seconds into error results.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.ComponentRegistry
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.ImageRequest
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The default client gives up fast (3 s connect, 4 s read, 6 s per call) and does not retry failed
 * connections. The disk cache ignores HTTP cache headers, so a cached image is reused whatever the
 * server says.
 */
fun kioskImageLoader(
    context: Context,
    client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build(),
): ImageLoader = ImageLoader.Builder(context)
    .okHttpClient(client)
    .memoryCache { MemoryCache.Builder(context).maxSizeBytes(32 * 1024 * 1024).build() }
    .diskCache {
        // If the disk cache cannot be built, any throwable becomes null and the loader runs with
        // only the 32 MiB memory cache.
        try {
            DiskCache.Builder()
                .directory(context.cacheDir.resolve("kiosk-images"))
                .maxSizeBytes(100L * 1024 * 1024)
                .build()
        } catch (_: Throwable) {
            null
        }
    }
    .respectCacheHeaders(false)
    .bitmapFactoryMaxParallelism(2)
    .components(
        ComponentRegistry.Builder()
            .add(ImageTimeoutInterceptor)
            .build(),
    )
    .build()

/**
 * Keys starting with "platform-asset:" are looked up in the customer assets under "asset:" plus
 * the rest, so "platform-asset:logo" becomes "asset:logo". Any other key, including null, goes to
 * LocalProductImages.
 */
@Composable
fun KioskImage(
    imageKey: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    val customerAssets = LocalCustomerAssets.current
    // Uses the customer's "imagePlaceholder" file when present, otherwise the bundled drawable.
    val placeholder = rememberAsyncImagePainter(customerAssets["imagePlaceholder"] ?: R.drawable.item_placeholder)
    val imageFile = if (imageKey?.startsWith("platform-asset:") == true) {
        LocalCustomerAssets.current["asset:${imageKey.removePrefix("platform-asset:")}"]
    } else {
        LocalProductImages.current[imageKey]
    }
    // Keyed on the resolved file so the request is rebuilt only when the file changes; decoding is
    // capped at 900x900.
    val request = remember(imageFile) {
        ImageRequest.Builder(context)
            .data(imageFile)
            .size(900, 900)
            .build()
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // When no file was found the placeholder is always shown with Fit, whatever scale the
        // caller passed.
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            placeholder = placeholder,
            error = placeholder,
            fallback = placeholder,
            contentScale = if (imageFile == null) ContentScale.Fit else scale,
        )
    }
}
