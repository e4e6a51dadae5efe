/*
 * Sets or clears the SEEN flag on one message by UID through MailEngine.
 */
package com.peltalio.app

import javax.mail.Flags

internal suspend fun setSeenFlag(
    account: Account,
    pw: String,
    folder: FolderInfo,
    header: MsgHeader,
    seen: Boolean,
) {
    MailEngine.setFlag(account, pw, folder.path, header.uid, Flags.Flag.SEEN, seen)
}
