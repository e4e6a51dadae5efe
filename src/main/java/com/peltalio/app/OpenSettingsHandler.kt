/*
 * Opens settings at its home page. The page is reset first, so an earlier subpage is not shown
 * again.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class OpenSettingsHandler(private val settingsPage: MutableState<SettingsPage>, private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            settingsPage.value = SettingsPage.HOME
            view.value = View.SETTINGS
        }
    }
