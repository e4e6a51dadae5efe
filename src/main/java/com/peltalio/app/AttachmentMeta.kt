/*
 * Describes one message attachment by part index, file name, MIME type and size.
 */
package com.peltalio.app

data class AttachmentMeta(val partIndex: String, val fileName: String, val mimeType: String, val size: Long)
