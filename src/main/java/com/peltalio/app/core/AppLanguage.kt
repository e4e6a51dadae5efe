package com.peltalio.app.core

/** UI language: locale code, display name and whether the script is right-to-left. */
data class AppLanguage(val code: String, val name: String, val rtl: Boolean = false)
