package com.peltalio.app

/** Initial values for the compose form. */
data class ComposeInit(
    val accountId: String,
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    val identityEmail: String = "",
    val inReplyTo: String = "",
    val references: String = "",
    val draftUid: Long = -1,
    val draftFolder: String = "",
)
