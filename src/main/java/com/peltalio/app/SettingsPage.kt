package com.peltalio.app

// Navigation within settings: which sub-screen of the settings page is shown.
// HOME is the top-level settings list.
enum class SettingsPage { HOME, ACCOUNTS, ACCOUNT, IDENTITIES, SIGNATURE, AUTOREPLY, SPAM, SYNC, APPEARANCE, STORAGE, SECURITY, ABOUT }
