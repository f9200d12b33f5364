/*
 * Caches one admission authorization and rechecks it on demand. accept stores a snapshot only when
 * the remote side is ready and the terminal reading is fresh. evaluate admits only while that
 * snapshot is young, its fingerprint matches, and every live context flag holds.
 */
package com.bribetec.kiosk

import kotlin.math.min

internal class CustomerAdmissionGate {
    private var snapshot: AdmissionSnapshot? = null

    fun invalidate() { snapshot = null }

    fun accept(
        context: AdmissionContext,
        remoteReady: Boolean,
        terminalAgeMs: Long,
        now: Long
    ) {
        // Failure clears any previous authorization even when identity is unchanged.
        snapshot = if (remoteReady && terminalAgeMs in 0 until TERMINAL_FRESHNESS_MS) {
            AdmissionSnapshot(
                fingerprint = context.fingerprint,
                receivedAt = now,
                terminalRemainingMs = TERMINAL_FRESHNESS_MS - terminalAgeMs,
                ready = true
            )
        } else {
            null
        }
    }

    fun evaluate(context: AdmissionContext, now: Long): Boolean {
        // No snapshot, from invalidate or a failed accept, means refusal.
        val accepted = snapshot ?: return false
        val age = now - accepted.receivedAt
        // The window is the smaller of both limits, so admission never outlives its terminal
        // reading; a negative age, as after a clock moves back, also fails.
        return accepted.ready &&
            age in 0 until min(ADMISSION_FRESHNESS_MS, accepted.terminalRemainingMs) &&
            accepted.fingerprint == context.fingerprint &&
            context.network && context.backend && context.credential &&
            context.localReady && !context.unresolved && !context.migrating
    }
}
