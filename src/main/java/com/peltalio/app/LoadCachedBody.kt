package com.peltalio.app

import android.content.Context

// Loads the message body from the local cache; null when it is not cached.
internal suspend fun loadCachedBody(
    ctx: Context, account: Account, folder: FolderInfo, header: MsgHeader,
) = Cache.loadBody(ctx, account.id, folder.path, header.uidValidity, header.uid)
