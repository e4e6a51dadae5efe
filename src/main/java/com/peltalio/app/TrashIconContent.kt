/*
 * Draws the trash icon in the palette's text colour at 22 dp as a composable slot.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

class TrashIconContent(private val pal: Pal) : @Composable () -> Unit {
    @Composable
    override fun invoke() = IcoTrash(pal.text, 22.dp)
}
