package com.bribetec.kiosk

import coil.intercept.Interceptor
import coil.request.ErrorResult
import coil.request.ImageResult
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.io.IOException

// Turns a load that takes too long into an error result instead of waiting on it.
internal object ImageTimeoutInterceptor : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        return try {
            // Eight seconds exceeds the default OkHttp call timeout, so this bounds the whole
            // load, decoding included.
            withTimeout(8_000L) { chain.proceed(chain.request) }
        } catch (error: TimeoutCancellationException) {
            // Shows the request's error drawable; other exceptions still propagate.
            ErrorResult(chain.request.error, chain.request, IOException("Image unavailable", error))
        }
    }
}
