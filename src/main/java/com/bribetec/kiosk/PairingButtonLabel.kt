/*
 * Shows "Request pairing code" while the token is blank or whitespace, and "Rotate device
 * credential" once a token exists.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.text.isBlank

@Composable
internal fun RowScope.PairingButtonLabel(token: MutableState<String>) {
    Text(if (token.value.isBlank()) "Request pairing code" else "Rotate device credential")
}
