/*
 * The light and dark palettes and the composition locals the screens read: the palette, the
 * strings of the chosen language, and whether the layout runs right-to-left.
 */
package com.peltalio.app

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

val LightPal = Pal(
    bg = Color(0xFFFFFFFF), surface = Color(0xFFF6F8FC), surface2 = Color(0xFFEAEFF6),
    text = Color(0xFF1F1F1F), sub = Color(0xFF5F6368), faint = Color(0xFF9AA0A6),
    accent = Color(0xFF1A73E8), accentSoft = Color(0xFFD3E3FD), danger = Color(0xFFD93025),
    divider = Color(0xFFE3E6EA), unreadDot = Color(0xFF1A73E8),
)

val DarkPal = Pal(
    bg = Color(0xFF121316), surface = Color(0xFF1E1F23), surface2 = Color(0xFF2A2C31),
    text = Color(0xFFE8EAED), sub = Color(0xFFB0B4BA), faint = Color(0xFF80868B),
    accent = Color(0xFF8AB4F8), accentSoft = Color(0xFF27364F), danger = Color(0xFFF28B82),
    divider = Color(0xFF33353A), unreadDot = Color(0xFF8AB4F8),
)

/** AppSettings.themeMode: 0 follows the system, 1 is light, 2 is dark. */
fun palFor(themeMode: Int, systemDark: Boolean): Pal =
    if (themeMode == 2 || (themeMode == 0 && systemDark)) DarkPal else LightPal

val LocalPal = staticCompositionLocalOf { LightPal }
val LocalStrings = staticCompositionLocalOf { Strings(Lang.FA) }
/** Persian is written right-to-left. */
val LocalRtl = staticCompositionLocalOf { true }

/** Vazirmatn (res/font), the typeface the composer's fields and the mail view's CSS name. */
val vazir = FontFamily(Font(R.font.vazirmatn_regular), Font(R.font.vazirmatn_bold, FontWeight.Bold))
