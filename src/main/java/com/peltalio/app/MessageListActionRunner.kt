/*
 * Runs the wrapped suspend operation as an extension on a CoroutineScope.
 */
package com.peltalio.app

import kotlinx.coroutines.CoroutineScope

internal class MessageListActionRunner(private val op: suspend () -> Unit) {
    suspend operator fun CoroutineScope.invoke() {
        op()
    }
}
