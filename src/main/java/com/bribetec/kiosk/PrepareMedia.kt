package com.bribetec.kiosk

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal fun prepareMedia(
    context: Context,
    next: JSONObject,
    kid: String,
    base: MutableState<String>,
    token: MutableState<String>
) = platformAppearanceMedia(
    context,
    next
) { given ->
    PlatformPresentationTransport.asset(
        base.value,
        token.value,
        kid,
        given.substringAfterLast('/')
    )
}
