/*
 * Selects a settings subpage by storing it in the shared page state and leaves the view untouched.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class SettingsPageHandler(private val settingsPage: MutableState<SettingsPage>) : (SettingsPage) -> Unit {
        override fun invoke(page: SettingsPage) {
            settingsPage.value = page
        }
    }
