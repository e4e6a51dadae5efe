/*
 * Immutable value holding one message's header fields, read and reply flags, size and a short
 * preview.
 */
package com.peltalio.app

/**
 * As a data class, copy() can change one field, such as seen; preview defaults to empty.
 */
data class MsgHeader(
    val uid: Long,
    val uidValidity: Long,
    val messageId: String,
    val fromName: String,
    val fromEmail: String,
    val to: String,
    val subject: String,
    val dateMillis: Long,
    val seen: Boolean,
    val flagged: Boolean,
    val answered: Boolean,
    val hasAttachments: Boolean,
    val size: Long,
    val preview: String = ""
)
