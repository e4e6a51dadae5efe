/*
 * Holds auto-reply options; by default it is disabled with empty subject and body.
 */
package com.peltalio.app

data class AutoReply(
    val enabled: Boolean = false,
    val subject: String = "",
    val body: String = ""
)
