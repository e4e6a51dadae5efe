package com.peltalio.app

import android.content.Context

// 1) cache
internal suspend fun loadCachedBody(
    ctx: Context, account: Account, folder: FolderInfo, header: MsgHeader,
) = Cache.loadBody(ctx, account.id, folder.path, header.uidValidity, header.uid)
