/*
 * Each call loads settings from Store for the activity and passes them, with the settings state,
 * to invokeLambda2.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class ReloadSettings(private val activity: MainActivity, private val settings: MutableState<AppSettings>) : () -> Unit {
    override fun invoke() = invokeLambda2(settings, Store.loadSettings(activity))
}
