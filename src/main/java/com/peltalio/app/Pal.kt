package com.peltalio.app

import androidx.compose.ui.graphics.Color

/**
 * Set of color tokens for a theme.
 */
data class Pal(
    val bg: Color,        // base canvas
    val surface: Color,
    val surface2: Color,
    val text: Color,      // primary text
    val sub: Color,       // secondary text
    val faint: Color,
    val accent: Color,
    val accentSoft: Color,
    val danger: Color,
    val divider: Color,
    val unreadDot: Color
)
