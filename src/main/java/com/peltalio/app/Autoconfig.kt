/*
 * Finds the server settings for an e-mail address: a table of well-known providers first, then
 * the autoconfig file the address's domain publishes over HTTP (clientConfig XML, at
 * autoconfig.<domain> or <domain>/.well-known), then a guess from the domain name. Also the
 * provider rules the setup form needs: Gmail addresses, App Passwords and how they are typed.
 */
package com.peltalio.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object Autoconfig {
    private val GMAIL = setOf("gmail.com", "googlemail.com")
    private val YAHOO = setOf("yahoo.com", "ymail.com")
    private val OUTLOOK = setOf("outlook.com", "hotmail.com", "live.com", "msn.com")

    // Well-known providers; the username is filled in with the address.
    private val KNOWN: Map<String, ServerGuess> =
        GMAIL.associateWith { ServerGuess("imap.gmail.com", 993, SecType.SSL, "smtp.gmail.com", 465, SecType.SSL, "") } +
        YAHOO.associateWith { ServerGuess("imap.mail.yahoo.com", 993, SecType.SSL, "smtp.mail.yahoo.com", 465, SecType.SSL, "") } +
        OUTLOOK.associateWith { ServerGuess("outlook.office365.com", 993, SecType.SSL, "smtp.office365.com", 587, SecType.STARTTLS, "") }

    private fun domainOf(email: String) = email.trim().substringAfterLast("@").lowercase(Locale.ROOT)

    fun isGmail(email: String): Boolean = domainOf(email) in GMAIL

    /** Gmail, Yahoo and Outlook refuse the normal account password for IMAP/SMTP. */
    fun needsAppPassword(email: String): Boolean = domainOf(email).let { it in GMAIL || it in YAHOO || it in OUTLOOK }

    /** App Passwords are shown in groups ("abcd efgh ijkl mnop"); the spaces are not part of them. */
    fun normalizePassword(email: String, pw: String): String =
        if (needsAppPassword(email)) pw.filterNot { it.isWhitespace() } else pw

    /** Blocks on the network: call off the main thread. */
    fun discover(email: String): ServerGuess {
        val address = email.trim()
        val domain = domainOf(address)
        KNOWN[domain]?.let { return it.copy(username = address) }
        val q = "?emailaddress=" + URLEncoder.encode(address, "UTF-8")
        for (url in listOf(
            "https://autoconfig.$domain/mail/config-v1.1.xml$q",
            "https://$domain/.well-known/autoconfig/mail/config-v1.1.xml$q",
        )) {
            runCatching { published(Endpoints.url(url), address) }.getOrNull()?.let { return it }
        }
        return ServerGuess("imap.$domain", 993, SecType.SSL, "smtp.$domain", 465, SecType.SSL, address)
    }

    /** The first IMAP and SMTP servers of a clientConfig file, or null when it has none. */
    private fun published(url: String, address: String): ServerGuess? {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 6_000; c.readTimeout = 8_000
        try {
            if (c.responseCode != 200) return null
            val doc = c.inputStream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
            fun server(tag: String, type: String): Element? {
                val list = doc.getElementsByTagName(tag)
                return (0 until list.length).map { list.item(it) as Element }.firstOrNull { it.getAttribute("type") == type }
            }
            val imap = server("incomingServer", "imap") ?: return null
            val smtp = server("outgoingServer", "smtp") ?: return null
            fun Element.text(tag: String) = getElementsByTagName(tag).item(0)?.textContent?.trim().orEmpty()
            fun Element.sec() = when (text("socketType").uppercase(Locale.ROOT)) {
                "SSL" -> SecType.SSL
                "STARTTLS" -> SecType.STARTTLS
                else -> SecType.NONE
            }
            val user = imap.text("username").ifBlank { "%EMAILADDRESS%" }
                .replace("%EMAILADDRESS%", address)
                .replace("%EMAILLOCALPART%", address.substringBefore("@"))
                .replace("%EMAILDOMAIN%", address.substringAfterLast("@"))
            return ServerGuess(
                imap.text("hostname"), imap.text("port").toInt(), imap.sec(),
                smtp.text("hostname"), smtp.text("port").toInt(), smtp.sec(),
                user,
            )
        } finally {
            c.disconnect()
        }
    }
}
