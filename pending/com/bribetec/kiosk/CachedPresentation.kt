package com.bribetec.kiosk

/**
 * usingLkg is true only when media comes from the stored last-known-good config.
 */
internal data class CachedPresentation(val config: KioskConfig, val media: MediaSyncResult, val usingLkg: Boolean)
