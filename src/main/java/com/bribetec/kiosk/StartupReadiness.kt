/*
 * Immutable snapshot of kiosk startup checks, from which startup permission and a JSON summary of
 * local readiness are derived.
 */
package com.bribetec.kiosk

import org.json.JSONObject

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
    val configurationReason: String = "Merchant/location incomplete",
    val printerReason: String = "Printer not detected",
    val assignment: Boolean = false,
    val terminalReason: String = "Unknown / Retry status",
    val maintenance: Boolean = false,
    val network: Boolean? = null,
    val internet: Boolean? = null,
) {
    /**
     * Needs all seven required flags true and checking false, so the defaults are never ready;
     * printer, assignment, maintenance and connectivity fields don't count.
     */
    val ready get() = backend && enrollment && configuration && terminal && menu && assets && permitted && !checking
    /**
     * Exports five local fields under renamed keys, e.g. menu becomes menuReady.
     */
    fun local(): JSONObject = JSONObject().put("menuReady", menu).put("configReady", configuration).put("assetsReady", assets).put("printerEnabled", printerEnabled).put("printerConnected", printer)
}
