/*
 * Sets or clears one flag on the message with the given UID in a folder; an unknown UID is
 * skipped.
 */
package com.peltalio.app

import com.sun.mail.imap.IMAPFolder
import javax.mail.Flags

internal class SetFlagAction(
    private val uid: Long,
    private val flag: Flags.Flag,
    private val value: Boolean
) : (IMAPFolder) -> Unit {
    override fun invoke(f: IMAPFolder) {
        f.getMessageByUID(uid)?.setFlag(flag, value)
    }
}
