/*
 * Reports new-message events through a BooleanRef that the caller shares and reads; this listener
 * only sets the flag and never clears it.
 */
package com.peltalio.app

import javax.mail.event.MessageCountAdapter
import javax.mail.event.MessageCountEvent
import kotlin.jvm.internal.Ref

// Sets `added.element = true` when the server reports new messages.
internal class IdleOnceListener(private val added: Ref.BooleanRef) :
    MessageCountAdapter() {
    override fun messagesAdded(e: MessageCountEvent) { added.element = true }
}
