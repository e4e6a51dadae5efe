/*
 * Each call loads settings from Store for the activity and passes them, with the settings state,
 * to setSettings.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class ReloadSettings(private val activity: MainActivity, private val settings: MutableState<AppSettings>) : () -> Unit {
    override fun invoke() = setSettings(settings, Store.loadSettings(activity))
}
