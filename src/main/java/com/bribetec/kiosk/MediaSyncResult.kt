/*
 * Holds synced media entries, updated/unchanged/failed counts and an asset file map, empty by
 * default.
 */
package com.bribetec.kiosk

import java.io.File

data class MediaSyncResult(
    val entries: List<MediaEntry>,
    val updated: Int,
    val unchanged: Int,
    val failed: Int,
    val assets: Map<String, File> = emptyMap()
)
