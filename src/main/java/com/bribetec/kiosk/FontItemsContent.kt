/*
 * Builds the content for each index of the lazy font list. Each JSON font entry is shown by its
 * family name. A FontOptionClick handler copies the entry's id and family into the shared states.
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
import org.json.JSONObject

/**
 * fonts[index] must be a JSONObject with a string "family" key, or the cast or getString throws.
 * An index out of range throws too.
 */
fun fontItemsContent(
    fonts:          List<Any?>,
    fontIdState:    MutableState<String>,
    fontNameState:  MutableState<String>,
    dropdownExpandedState: MutableState<Boolean>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val font = fonts[index] as JSONObject

    Text(
        text = font.getString("family"),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = FontOptionClick(font, fontIdState, fontNameState, dropdownExpandedState))
            .padding(vertical = 16.dp),
    )
}
