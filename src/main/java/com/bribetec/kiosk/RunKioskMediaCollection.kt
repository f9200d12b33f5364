/*
 * Passes the current and pending config and menu to collectKioskMedia, turning each config's raw()
 * value into a fresh JSONObject first.
 */
package com.bribetec.kiosk

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal fun runKioskMediaCollection(
    context: Context,
    config: MutableState<KioskConfig>,
    menu: MutableState<JSONObject?>,
    pendingConfig: MutableState<KioskConfig?>,
    pendingMenu: MutableState<JSONObject?>
) {
    // runCatching swallows any failure from parsing or collection, so the caller gets no error and
    // no result.
    runCatching {
        collectKioskMedia(
            context = context,
            config = JSONObject(config.value.raw()),
            menu = menu.value,
            pendingConfig = pendingConfig.value?.let { JSONObject(it.raw()) },
            pendingMenu = pendingMenu.value
        )
    }
}
