/*
 * Draws a row of equal-width chips, one per SecType value, tinting the one equal to current and
 * passing any tapped value to set; the caller owns the selection, so a chip only changes look once
 * it passes a new current back.
 */
package com.peltalio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ===================== Повторяемые элементы =====================

@Composable
fun SecPicker(current: SecType, set: (SecType) -> Unit) {
    val pal = LocalPal.current
    val s = LocalStrings.current
    Row(Modifier.fillMaxWidth()) {
        // Chips follow the order of SecType.values(), and weight(1f) splits the row width equally
        // among them.
        SecType.values().forEach { t ->
            val sel = t == current
            // The outer padding sits outside the clip and background, leaving gaps between chips;
            // the vertical padding comes after clickable, so the whole tinted area responds to
            // taps.
            Box(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 3.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) pal.accentSoft else pal.surface2)
                    .clickable { set(t) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Txt(
                    when (t) {
                        SecType.SSL -> s.secSsl
                        SecType.STARTTLS -> s.secStarttls
                        SecType.NONE -> s.secNone
                    },
                    12, if (sel) pal.accent else pal.sub, FontWeight.Medium
                )
            }
        }
    }
}
