/*
 * Needs two presses to leave settings from a subpage. From ACCOUNTS, the first press sets HOME and
 * keeps the settings view, and the second press, now on HOME, switches to View.LIST.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class SettingsBackHandler(private val settingsPage: MutableState<SettingsPage>, private val view: MutableState<View>) : () -> Unit {
        // Back from a settings subpage goes to the settings home, otherwise to the list.
        override fun invoke() {
            if (settingsPage.value != SettingsPage.HOME) {
                settingsPage.value = SettingsPage.HOME
            } else {
                view.value = View.LIST
            }
        }
    }
