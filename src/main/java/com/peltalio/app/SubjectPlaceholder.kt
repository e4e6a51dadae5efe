/*
 * Decoration for the subject field that draws the faint subject label at size 15 only while
 * subject is empty, always followed by the inner field.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SubjectPlaceholder(private val strings: Strings, private val palette: Pal, private val subject: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        if (subject.value.isEmpty()) {
            Txt(strings.subject, 15, palette.faint)
        }
        inner()
    }
}
