package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CheckoutCreation(private val base: MutableState<String>, private val token: MutableState<String>) {
    /**
     * Posts the body with the base and token current at call time (on the platform runtime, as its payment).
     */
    suspend operator fun invoke(body: JSONObject): JSONObject = PlatformRuntimeTransport.config?.let { nativeFinancialDispatch(it, token.value, "payment", body) }
        ?: request(base.value, token.value, "/checkouts", "POST", body)
}
