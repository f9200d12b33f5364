/*
 * Holds one media item: its id, type, file and duration in seconds; durationOverride defaults to
 * true.
 */
package com.quamebex.kiosk

import java.io.File

data class MediaEntry(val id: String, val type: String, val file: File, val durationSeconds: Int, val durationOverride: Boolean = true)
