/*
 * Value-change callback that replaces the subject state with each incoming string.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class SetSubjectText(private val subject: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        subject.value = text
    }
}
