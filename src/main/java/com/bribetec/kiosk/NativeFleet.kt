/*
 * Builds the JSON heartbeat body a kiosk reports about itself. It checks the sequence and signer
 * digest, reduces the current screen name to a coarse state, and fills the identity, readiness,
 * printer and recovery sections from the caller's flags. The config revision is echoed as applied
 * only when it equals the revision offered for the same kiosk id. A presentation revision is added
 * when it has UUID shape.
 */
package com.bribetec.kiosk

import org.json.JSONArray
import org.json.JSONObject

internal fun nativeTelemetryBody(
  sequence: Long,
  version: String,
  code: Long,
  signer: String,
  channel: String,
  config: JSONObject,
  screen: String,
  menuReady: Boolean,
  pending: Boolean,
  terminal: String,
  printerReady: Boolean,
  printerEnabled: Boolean,
  printerType: String = "NONE",
  lkg: Boolean = false,
): JSONObject {
  // Throws IllegalArgumentException before any JSON is built unless sequence is at least 1 and
  // signer is exactly 64 lowercase hex characters, the shape of a SHA-256 hex digest.
  require(sequence > 0L && signer.matches(Regex("[a-f0-9]{64}")))
  // Unlisted names, including an empty string, fall to PREFLIGHT, and the four checkout screens
  // share one state.
  val state =
    when (screen) {
      "welcome" -> "IDLE"
      "dining" -> "MENU"
      "categories" -> "MENU"
      "menu" -> "MENU"
      "product" -> "PRODUCT"
      "cart" -> "CART"
      "review" -> "CHECKOUT_PREVIEW"
      "loyalty" -> "CHECKOUT_PREVIEW"
      "tip" -> "CHECKOUT_PREVIEW"
      "payment" -> "CHECKOUT_PREVIEW"
      "operator" -> "MAINTENANCE"
      else -> "PREFLIGHT"
    }
  // The build constant is sent only if it is 7 to 40 lowercase hex characters, otherwise null. A
  // disabled printer reports OPTIONAL_NOT_CONFIGURED with type NONE whatever printerType holds.
  val body = JSONObject()
    .put("schemaVersion", 1)
    .put("sequence", sequence)
    .put("evidenceClass", "DEVICE_SELF_REPORTED")
    .put("application", JSONObject()
      .put("identity", "BRIBETEC_ANDROID_KIOSK")
      .put("package", "com.bribetec.kiosk")
      .put("installedVersion", version)
      .put("versionCode", code)
      .put("build", "7285d84d39fbacfcad15d5019c4952e2362965de".takeIf { it.matches(Regex("[a-f0-9]{7,40}")) }
        ?: JSONObject.NULL)
      .put("releaseChannel", channel)
      .put("signerCertificateSha256", signer))
    .put("state", state)
    .put("catalogState", if (menuReady) "CURRENT" else "UNKNOWN")
    .put("lastKnownGood", if (lkg) "USED" else "NOT_NEEDED")
    .put("readiness", JSONObject()
      .put("menu", if (menuReady) "READY" else "NOT_VALIDATED")
      .put("modifiers", "NOT_VALIDATED")
      .put("cart", "NOT_TESTED"))
    .put("terminalLive", terminal)
    .put("printer", JSONObject().put("status", if (!printerEnabled)
      "OPTIONAL_NOT_CONFIGURED"
    else if (printerReady) "READY" else "UNKNOWN").put("type", if (printerEnabled) printerType else "NONE"))
    .put("recovery", if (pending) "PENDING" else "NORMAL")
    .put("errors", JSONArray())
  // optString gives an empty string when the key is absent, which fails the 64-hex check, so
  // configApplied is then left out.
  val revision = config.optString("configRevision")
  // If no revision is stored for this kiosk id the comparison fails and nothing is added.
  if (revision.matches(Regex("[a-f0-9]{64}")) &&
    revision == PlatformRuntimeTransport.offeredRevisions[
      config.optString("kioskId")
    ]
  ) {
    body.put("configApplied", revision)
  }
  // Only lowercase hex and hyphens, 36 long, pass; an uppercase UUID is dropped.
  val presentation = config.optJSONObject("presentation")?.optString("revisionId")
    ?.takeIf { it.matches(Regex("[a-f0-9-]{36}")) }
  if (presentation != null) {
    body.put(
      "presentation",
      JSONObject().put("appliedId", presentation).apply {
        // Loyalty, payment, operator and unknown screens report appliedId without renderedId.
        if (screen in setOf("welcome", "dining", "categories", "menu", "product", "cart", "tip", "review")) {
          put("renderedId", presentation)
        }
      },
    )
  }
  return body
}
