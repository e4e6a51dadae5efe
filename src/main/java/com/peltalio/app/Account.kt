package com.peltalio.app

// A configured mailbox unit: one IMAP login + its sending identities.
data class Account(
  val id: String,
  val email: String,
  val displayName: String,
  val username: String,
  val imapHost: String, val imapPort: Int, val imapSec: SecType,
  val smtpHost: String, val smtpPort: Int, val smtpSec: SecType,
  val identities: List<Identity>,
  val sentFolder: String = "",
  val draftsFolder: String = "",
  val trashFolder: String = "",
  val junkFolder: String = "",
  val archiveFolder: String = "",
  val authType: String = "password",
) { val primaryIdentity: Identity get() = identities.firstOrNull()
        ?: Identity(displayName, email) }
