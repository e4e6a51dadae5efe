/*
 * Tallies how many pointer changes actually moved, looping until the gesture coroutine is
 * cancelled.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.countMoves(moves: MutableState<Int>) {
    while (true) {
        val ev = awaitPointerEvent()
        // Presses and releases without movement add nothing.
        moves.value += ev.changes.count { it.position != it.previousPosition }
    }
}
