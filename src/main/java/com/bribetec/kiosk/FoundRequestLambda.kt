package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class FoundRequestLambda(private val base: MutableState<String>, private val token: MutableState<String>) {
    /**
     * Reads the base and token on each call rather than at construction.
     */
    suspend operator fun invoke(path: String): JSONObject = request(base.value, token.value, path)
}
