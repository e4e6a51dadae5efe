/*
 * Opens settings directly on the accounts page, overriding the last chosen page, then shows the
 * settings view.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class OpenAccountsSettingsHandler(private val settingsPage: MutableState<SettingsPage>, private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            settingsPage.value = SettingsPage.ACCOUNTS
            view.value = View.SETTINGS
        }
    }
