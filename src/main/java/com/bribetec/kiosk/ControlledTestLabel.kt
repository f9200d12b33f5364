/*
 * Picks the controlled-test button text from op's testArmed flag.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun RowScope.ControlledTestLabel(op: JSONObject) {
    // A missing testArmed reads as false, so the arm wording shows.
    Text(if (op.optBoolean("testArmed")) "Disable controlled test" else "Arm controlled browse test")
}
