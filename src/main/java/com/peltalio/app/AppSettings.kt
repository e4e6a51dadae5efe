/*
 * Holds all user settings as one immutable value; every field has a default, so AppSettings()
 * alone yields a complete configuration.
 */
package com.peltalio.app

data class AppSettings(
    val lang: String = "fa",
    val themeMode: Int = 0,
    val syncMinutes: Int = 15,
    val pushEnabled: Boolean = true,
    val notifications: Boolean = true,
    val autoReply: AutoReply = AutoReply(),
    val blockedSenders: List<String> = emptyList(),
    val appLockEnabled: Boolean = false,
    val appLockPinHash: String = ""
)
