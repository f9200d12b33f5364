/*
 * Immutable value holding a fingerprint string and six boolean flags, compared field by field.
 */
package com.bribetec.kiosk

data class AdmissionContext(
    val fingerprint: String,
    val network: Boolean,
    val backend: Boolean,
    val credential: Boolean,
    val localReady: Boolean,
    val unresolved: Boolean,
    val migrating: Boolean,
)
