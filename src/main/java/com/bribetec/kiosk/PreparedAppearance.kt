package com.bribetec.kiosk

import java.io.File
import org.json.JSONObject

/**
 * A presentation revision whose assets are all cached: the result of PlatformAppearanceCache.prepare.
 */
data class PreparedAppearance(val revisionId: String, val appearance: JSONObject, val assets: Map<String, File>)
