package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CheckoutLookup(private val base: MutableState<String>, private val token: MutableState<String>) {
    /**
     * Reads the base and token on each call rather than at construction. On the platform runtime the
     * request ("/requests/{key}") is its payment-status by request id.
     */
    suspend operator fun invoke(path: String): JSONObject = PlatformRuntimeTransport.config?.let { nativeFinancialDispatch(it, token.value, "payment-status", JSONObject().put("requestId", path.substringAfterLast('/'))) }
        ?: request(base.value, token.value, path)
}
