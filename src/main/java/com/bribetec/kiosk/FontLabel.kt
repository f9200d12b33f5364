/*
 * Renders the dropdown label showing the selected font name.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Reading the state inside the lambda recomposes the label when it changes.
 */
internal fun fontLabel(
    fontNameState: MutableState<String>,
): @Composable RowScope.() -> Unit = {
    Text("Font: ${fontNameState.value} ▾")
}
