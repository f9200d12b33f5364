package com.bribetec.kiosk

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** The platform runtime's binding, set by RuntimeProfiles.initialize(): kiosk id, config, terminal and offered revisions. */
object PlatformRuntimeTransport {
    val offeredRevisions: MutableMap<String, String> = ConcurrentHashMap()
    @Volatile var kioskId: String = ""
        private set
    @Volatile var config: JSONObject? = null
        private set
    @Volatile var durableTerminalId: String = ""
        private set

    fun setKioskId(value: String) { kioskId = value }
    fun setConfig(value: JSONObject?) { config = value }
    fun setDurableTerminalId(value: String) { durableTerminalId = value }
}
