/*
 * Saves the request key and cart JSON in one edit; commit writes synchronously and returns whether
 * the write succeeded.
 */
package com.bribetec.kiosk

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun storeCart(prefs: SharedPreferences, body: JSONObject, requestKey: MutableState<String>): Boolean =
    prefs.edit().putString("requestKey", requestKey.value).putString("pendingCart", body.toString()).commit()
