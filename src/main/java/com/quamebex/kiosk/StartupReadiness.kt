/*
 * Holds the kiosk startup checks as flags plus reason strings, and derives overall readiness from
 * them. The defaults stand for a check still in progress with nothing confirmed.
 */
package com.quamebex.kiosk

import org.json.JSONObject

/**
 * ready needs every core flag and permitted to be true and checking to be false. The printer
 * flags, assignment and reasons do not affect it.
 */
data class StartupReadiness(
    val backend: Boolean = false,
    val enrollment: Boolean = false,
    val configuration: Boolean = false,
    val terminal: Boolean = false,
    val menu: Boolean = false,
    val assets: Boolean = false,
    val printerEnabled: Boolean = false,
    val printer: Boolean = false,
    val permitted: Boolean = false,
    val checking: Boolean = true,
    val message: String = "Checking startup readiness…",
    val configurationReason: String = "Merchant/location incomplete", val printerReason: String = "Printer not detected",
    val assignment: Boolean = false, val terminalReason: String = "Unknown / Retry status",
) { val ready get() = backend && enrollment && configuration && terminal && menu && assets && permitted && !checking
    /**
     * Exports only the local menu, config, asset and printer flags; backend, enrollment and
     * terminal are not included.
     */
    fun local() = JSONObject().put("menuReady", menu).put("configReady", configuration).put("assetsReady", assets).put("printerEnabled", printerEnabled).put("printerConnected", printer) }
