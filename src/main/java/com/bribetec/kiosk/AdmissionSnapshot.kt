/*
 * Immutable record pairing a fingerprint with two Long values and a ready flag.
 */
package com.bribetec.kiosk

data class AdmissionSnapshot(
    val fingerprint: String,
    val receivedAt: Long,
    val terminalRemainingMs: Long,
    val ready: Boolean,
)
