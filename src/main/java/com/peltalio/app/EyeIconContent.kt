/*
 * Draws the eye icon in the palette's sub colour at 21 dp as a composable slot.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

class EyeIconContent(private val pal: Pal) : @Composable () -> Unit {
    @Composable
    override fun invoke() = IcoEye(pal.sub, 21.dp)
}
