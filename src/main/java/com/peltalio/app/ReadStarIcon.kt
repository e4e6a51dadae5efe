/*
 * Draws the star icon at a fixed colour and size, filled while the shared starred state is true,
 * so it redraws when that state changes.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ReadStarIcon(
    private val starred: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        IcoStar(
            color = Color(0xFFF9AB00),
            filled = starred.value,
            size = 22.dp,
        )
    }
}
