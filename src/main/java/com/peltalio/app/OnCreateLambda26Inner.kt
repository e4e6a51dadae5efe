/*
 * Selects a settings subpage by storing it in the shared page state and leaves the view untouched.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class OnCreateLambda26Inner(private val settingsPage: MutableState<SettingsPage>) : (SettingsPage) -> Unit {
        override fun invoke(it: SettingsPage) {
            settingsPage.value = it
        }
    }
