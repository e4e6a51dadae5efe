/*
 * Server settings for one account, as guessed for setup.
 */
package com.peltalio.app

data class ServerGuess(
    val imapHost: String, val imapPort: Int, val imapSec: SecType,
    val smtpHost: String, val smtpPort: Int, val smtpSec: SecType,
    val username: String
)
