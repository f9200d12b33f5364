/*
 * Holds five read-only values together, with data-class equality and copy.
 */
package com.bribetec.kiosk

internal data class KioskBootstrap(
    val profiles: RuntimeProfiles,
    val presentation: CachedPresentation,
    val credentialStore: DeviceCredentialStore,
    val credential: String,
    val assets: LocalAssetVerification,
)
