package com.bribetec.kiosk

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Quantity stepper icons. Add comes from the core icon set; Remove (a minus bar) is not in it.
 */
object CustomerIcons {
    val Add: ImageVector get() = Icons.Filled.Add
    val Remove: ImageVector by lazy {
        materialIcon("Filled.Remove") {
            materialPath { moveTo(19f, 13f); horizontalLineTo(5f); verticalLineToRelative(-2f); horizontalLineToRelative(14f); verticalLineToRelative(2f); close() }
        }
    }
}
