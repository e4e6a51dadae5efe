/*
 * Decoration for the body text field that shows the faint write-here hint at size 15 only while
 * body is empty, then draws the inner field.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BodyPlaceholder(private val strings: Strings, private val palette: Pal, private val body: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        if (body.value.isEmpty()) {
            Txt(strings.writeHere, 15, palette.faint)
        }
        inner()
    }
}
