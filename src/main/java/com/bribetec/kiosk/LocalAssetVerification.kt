/*
 * Carries two strings plus a ready flag as one value.
 */
package com.bribetec.kiosk

data class LocalAssetVerification(
    val config: String,
    val signature: String,
    val ready: Boolean,
)
