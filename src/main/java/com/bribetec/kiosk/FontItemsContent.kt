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
 * The font list inside `CustomerTitleSettings` comes from:
 * ```kotlin
 * items(fonts) { f ->
 *     Text(
 *         f.getString("family"),
 *         modifier = Modifier
 *             .fillMaxWidth()
 *             .clickable {
 *                 fontId = f.getString("id")
 *                 fontName = f.getString("family")
 *                 dropdown = false
 *             }
 *             .padding(vertical = 16.dp)
 *     )
 * }
 * ```
 *
 * Notes:
 * - [FontItemsKey.invoke] maps an index through the `key` function of `items`.
 * - [FontItemsNullContentType.invoke] is the default `contentType = { null }` lambda.
 * - [fontItemsContent] is the item body.
 */
fun fontItemsContent(
    fonts:          List<Any?>,
    fontIdState:    MutableState<String>,
    fontNameState:  MutableState<String>,
    dropdownExpandedState: MutableState<Boolean>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val f = fonts[index] as JSONObject

    Text(
        text = f.getString("family"),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = FontOptionClick(f, fontIdState, fontNameState, dropdownExpandedState))
            .padding(vertical = 16.dp),
    )
}
