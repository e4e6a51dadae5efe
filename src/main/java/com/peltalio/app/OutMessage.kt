/*
 * Immutable value describing one outgoing message, including its sending identity and attachments.
 */
package com.peltalio.app

/**
 * inReplyTo and references default to empty strings.
 */
data class OutMessage(
    val identity: Identity,
    val to: List<String>, val cc: List<String>, val bcc: List<String>,
    val subject: String, val body: String,
    val attachments: List<OutAttachment>,
    val inReplyTo: String = "", val references: String = ""
)
