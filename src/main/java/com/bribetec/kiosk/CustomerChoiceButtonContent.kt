/*
 * Wraps a RowScope content lambda as a plain composable function that runs it on the captured
 * scope.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class CustomerChoiceButtonContent(
    private val content: @Composable RowScope.() -> Unit,
    private val outlinedButtonScope: RowScope
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        outlinedButtonScope.content()
    }
}
