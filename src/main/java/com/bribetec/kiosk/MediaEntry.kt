/*
 * Describes one media item: its local file, type, duration and fit settings.
 */
package com.bribetec.kiosk

import java.io.File

data class MediaEntry(val id: String, val type: String, val file: File, val durationSeconds: Int, val durationOverride: Boolean = true, val fit: String = "COVER")
