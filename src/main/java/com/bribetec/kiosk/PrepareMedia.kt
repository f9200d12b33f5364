/*
 * Builds appearance media for the next configuration through platformAppearanceMedia, passing a
 * resolver that turns each media path into a transport asset.
 */
package com.bribetec.kiosk

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal fun prepareMedia(
    context: Context,
    next: JSONObject,
    kioskId: String,
    base: MutableState<String>,
    token: MutableState<String>
) = platformAppearanceMedia(
    context,
    next
) { path ->
    PlatformPresentationTransport.asset(
        base.value,
        token.value,
        kioskId,
        path.substringAfterLast('/')
    )
}
