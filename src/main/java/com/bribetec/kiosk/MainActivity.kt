package com.bribetec.kiosk

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.json.JSONArray
import org.json.JSONObject


class MainActivity : ComponentActivity() {
    /**
     * Covers the deprecated FLAG_FULLSCREEN used below.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            // Re-sent as a broadcast so the same attach handling runs as for the system attach
            // action.
            sendBroadcast(
                Intent("$packageName.PRINTER_USB_ATTACHED")
                    .setPackage(packageName)
            )
        }
    }
}


internal suspend fun request(base: String, token: String, path: String, method: String = "GET", body: JSONObject? = null) = KioskNetwork.json(base, path, method, body, mapOf("Authorization" to "Bearer $token"))
/**
 * A blank claim secret sends no headers at all, so X-Pairing-Secret is never sent empty.
 */
internal suspend fun pairingRequest(base: String, path: String, method: String = "GET", claimSecret: String = "") = KioskNetwork.json(base, path, method, null, if (claimSecret.isBlank()) emptyMap() else mapOf("X-Pairing-Secret" to claimSecret))
/**
 * Every element must be an object; org.json throws JSONException otherwise.
 */
internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
internal fun JSONArray.objectsOrStrings() = (0 until length()).map { getString(it) }
/**
 * Each line sends its cart price as expectedUnitAmount, alongside the request key and dining
 * choice.
 */
internal fun cartBody(cart: List<CartLine>, key: String, dining: String) = JSONObject()
    .put("requestKey", key)
    .put("dining", dining)
    .put("lines", JSONArray().apply { cart.forEach { put(JSONObject().put("variationId", it.variation).put("quantity", it.quantity).put("modifierIds", JSONArray(it.modifiers)).put("expectedUnitAmount", it.price)) } })
