/*
 * Sets or clears the server's flagged mark on one message and ignores any failure.
 */
package com.peltalio.app

import javax.mail.Flags

internal suspend fun setFlaggedInBackground(
    account: Account, pw: String, folder: FolderInfo, header: MsgHeader, target: Boolean,
) {
    // Nothing is returned or logged on error.
    runCatching {
        MailEngine.setFlag(
            account, pw, folder.path, header.uid,
            Flags.Flag.FLAGGED, target,
        )
    }
}
