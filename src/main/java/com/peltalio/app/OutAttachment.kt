/*
 * Immutable value for one outgoing attachment.
 */
package com.peltalio.app

/**
 * Carries the attachment's raw bytes and MIME type.
 */
data class OutAttachment(val name: String, val mimeType: String, val bytes: ByteArray)
