package com.peltalio.app

// ---- message body ----
data class MsgBody(
    val header: MsgHeader, val cc: String, val bcc: String, val replyTo: String,
    val text: String, val html: String = "", val attachments: List<AttachmentMeta>,
    val folder: String = ""  // folder the body was fetched from
)
