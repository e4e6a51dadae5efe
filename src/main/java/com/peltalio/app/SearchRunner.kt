package com.peltalio.app

import androidx.compose.runtime.MutableState

// Any search failure yields an empty result list.
internal suspend fun searchMessages(account: Account, pw: String, folder: FolderInfo, query: MutableState<String>): List<MsgHeader> =
    try { MailEngine.search(account, pw, folder.path, query.value.trim()) } catch (_: Throwable) { emptyList() }
