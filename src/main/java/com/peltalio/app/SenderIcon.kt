/*
 * Composable that draws the person icon at 21 dp in the palette's sub color.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class SenderIcon(private val palette: Pal) {
    @Composable
    operator fun invoke() {
        IcoPerson(palette.sub, 21.dp)
    }
}
