package com.bribetec.kiosk

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.io.File

/**
 * Defaults to empty, so lookups miss and placeholders show without a provider.
 */
val LocalCustomerAssets: ProvidableCompositionLocal<Map<String, File>> =
    staticCompositionLocalOf<Map<String, File>> { emptyMap() }
