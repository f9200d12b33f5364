/*
 * Builds a lazy-list header that shows a font group name in the theme's small title style.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding

/**
 * group must not be null, because the !! throws NullPointerException when it is.
 */
internal fun groupTitle(group: String?): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = group!!,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
    )
}
