/*
 * Sends throttled self-reported heartbeats for one kiosk. Each call first checks the heartbeat
 * interval, then advances and persists a per-kiosk sequence, hashes the app's signing certificate,
 * and posts the body from nativeTelemetryBody with the caller's bearer credential.
 */
package com.bribetec.kiosk

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import java.security.MessageDigest
import org.json.JSONObject

internal class NativeFleetReporter(private val context: Context) {
  private val prefs = context.getSharedPreferences("nativeFleet", Context.MODE_PRIVATE)
  /**
   * Kept in memory per instance and starting at zero, so the first call on a new instance is never
   * throttled.
   */
  private var lastAttempt = 0L

  suspend fun report(
    credential: String,
    config: JSONObject,
    screen: String,
    menuReady: Boolean,
    pending: Boolean,
    terminal: String,
    printerReady: Boolean,
    printerEnabled: Boolean,
    printerType: String,
    lkg: Boolean,
  ) {
    val now = SystemClock.elapsedRealtime()
    // The interval defaults to 30 and is clamped to 15..300 seconds; a configured 5 becomes 15.
    val interval = config.optJSONObject("telemetryTiming")?.optInt("heartbeatSeconds", 30)?.coerceIn(15, 300)
      ?: 30
    // With a 30-second interval, a call 20000 ms after the last attempt returns without sending.
    if (now - lastAttempt < interval * 1000L) {
      return
    }
    // Stamped before the send, so a failed request still waits a full interval.
    lastAttempt = now
    val device = config.getString("kioskId")
    // Stored 7 with config 3 gives 8; stored 7 with config 20 gives 20.
    val sequence = maxOf(
      prefs.getLong("sequence:$device", 0L) + 1L,
      config.optLong("nextHeartbeatSequence", 1L),
    )
    // Written synchronously, and check throws if the write fails, so no body is sent with an
    // unsaved sequence.
    check(prefs.edit().putLong("sequence:$device", sequence).commit())
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    // single() throws unless there is exactly one signer, and the hex output is the 64 characters
    // nativeTelemetryBody requires.
    val signer = MessageDigest.getInstance("SHA-256").digest(
      info.signingInfo!!.apkContentsSigners.single().toByteArray(),
    ).joinToString("") { "%02x".format(it) }
    val body = nativeTelemetryBody(
      sequence,
      info.versionName!!,
      info.longVersionCode,
      signer,
      "CANARY",
      config,
      screen,
      menuReady,
      pending,
      terminal,
      printerReady,
      printerEnabled,
      printerType,
      lkg,
    )
    KioskNetwork.json(
      "https://api.vendor.example",
      "/v1/device/kiosks/$device/telemetry",
      "POST",
      body,
      mapOf("Authorization" to "Bearer $credential"),
    )
  }
}
