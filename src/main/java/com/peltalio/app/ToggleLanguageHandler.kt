package com.peltalio.app

import androidx.compose.runtime.MutableState

    /**
     * Flips the lang setting and persists it. "en" becomes "fa", and any other value, including
     * "fa", becomes "en".
     */
    class ToggleLanguageHandler(private val activity: MainActivity, private val settings: MutableState<AppSettings>) : () -> Unit {
        // Toggles the UI language between English and Persian.
        override fun invoke() {
            val ns = settings.value.copy(lang = if (settings.value.lang == "en") "fa" else "en")
            // The copy is saved through Store before the state is replaced, so the UI only shows a
            // language that has already been written.
            Store.saveSettings(activity, ns)
            settings.value = ns
        }
    }
