/*
 * Runs the flag update on the IO dispatcher, so blocking mail calls do not hold the caller's
 * thread.
 */
package com.peltalio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setFlaggedOnIo(
    account: Account, pw: String, folder: FolderInfo, header: MsgHeader, target: Boolean,
) = withContext(Dispatchers.IO) { setFlaggedInBackground(account, pw, folder, header, target) }
