/*
 * Stand-in for the autoconfig file a mail domain publishes (not part of the app): for each
 * published domain, https://autoconfig.<domain>/mail/config-v1.1.xml?emailaddress=... answers a
 * clientConfig XML naming its IMAP and SMTP servers, as Autoconfig.discover reads it; an address
 * of another domain gets 404.
 */
package com.peltalio.stubs

class AutoconfigStub(private val server: StubServer) {
    /** Publishes the servers of [domain]; socketType is SSL, STARTTLS or plain. */
    fun publish(domain: String, imapHost: String, imapPort: Int, smtpHost: String, smtpPort: Int, socketType: String = "plain"): AutoconfigStub {
        server.register("autoconfig.$domain") { req ->
            val address = req.query["emailaddress"].orEmpty()
            if (req.path != "/mail/config-v1.1.xml" || !address.endsWith("@$domain", ignoreCase = true)) {
                StubResponse(404, "not found", "text/plain")
            } else {
                StubResponse(200, """<?xml version="1.0" encoding="UTF-8"?>
<clientConfig version="1.1">
  <emailProvider id="$domain">
    <domain>$domain</domain>
    <incomingServer type="imap">
      <hostname>$imapHost</hostname><port>$imapPort</port><socketType>$socketType</socketType>
      <username>%EMAILADDRESS%</username><authentication>password-cleartext</authentication>
    </incomingServer>
    <outgoingServer type="smtp">
      <hostname>$smtpHost</hostname><port>$smtpPort</port><socketType>$socketType</socketType>
      <username>%EMAILADDRESS%</username><authentication>password-cleartext</authentication>
    </outgoingServer>
  </emailProvider>
</clientConfig>
""", "application/xml")
            }
        }
        return this
    }
}
