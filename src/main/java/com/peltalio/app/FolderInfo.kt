package com.peltalio.app

/** A mailbox folder with name, role and counts. */
data class FolderInfo(
    val path: String,
    val name: String,
    val role: String,
    val unread: Int = -1,   // -1 when not given
    val total: Int = -1,
)
