/*
 * Builds the list item for the fixed default offline font. Tapping it writes a hard-coded id and
 * display name into the shared selection states and closes the dropdown.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * First item: fixed "Dusha" default offline entry.
 */
internal fun defaultFontItem(
    fontIdState: MutableState<String>,
    fontNameState: MutableState<String>,
    dropdownExpandedState: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Dusha \u00b7 Examplesoft default (offline)",
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The id and name are set as a pair here, because nothing else keeps them in step.
                fontIdState.value = "dusha"
                fontNameState.value = "Dusha"
                // The menu closes only after the choice is stored.
                dropdownExpandedState.value = false
            }
            .padding(vertical = 20.dp),
    )
}
