/*
 * Returns a handler that ignores the Offset and zeroes flick.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

internal fun swipeResetAction(flick: MutableFloatState): (Offset) -> Unit = {
    flick.floatValue = 0f
}
