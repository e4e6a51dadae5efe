/*
 * Callback bound to one attachment that removes the first equal entry from the shared attachments
 * list when invoked.
 */
package com.peltalio.app

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveAttachment(private val attachments: SnapshotStateList<OutAttachment>, private val attachment: OutAttachment) : () -> Unit {
    override fun invoke() {
        attachments.remove(attachment)
    }
}
