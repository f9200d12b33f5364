package com.quamebex.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Returns false if the write fails. The request key and cart are saved in one edit.
 */
suspend fun storePendingCart(
    prefs: SharedPreferences,
    body: JSONObject,
    requestKey: MutableState<String>
): Boolean {
    // commit() writes synchronously and reports whether the write succeeded.
    return prefs.edit()
        .putString("requestKey", requestKey.value)
        .putString("pendingCart", body.toString())
        .commit()
}
