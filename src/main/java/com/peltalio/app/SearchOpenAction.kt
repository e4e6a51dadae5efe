/*
 * Callback that passes one fixed header to onOpenMessage when it is invoked.
 */
package com.peltalio.app

internal class SearchOpenAction(
    private val onOpenMessage: (MsgHeader) -> Unit,
    private val h: MsgHeader
) : () -> Unit {
    override fun invoke() {
        onOpenMessage(h)
    }
}
