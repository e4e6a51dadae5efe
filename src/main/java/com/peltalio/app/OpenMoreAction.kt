/*
 * Sets the shared moreOpen state to true, so composables reading it recompose.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

class OpenMoreAction(private val moreOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { moreOpen.value = true }
}
