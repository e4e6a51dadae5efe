package com.peltalio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetupTest
import java.util.UUID
import org.junit.rules.ExternalResource

/** Test helper: an in-process GreenMail (SMTP and IMAP on free ports of 127.0.0.1) per test, and accounts on it. */
class MailServer : ExternalResource() {
    lateinit var greenMail: GreenMail

    override fun before() {
        greenMail = GreenMail(ServerSetupTest.SMTP_IMAP.map { it.dynamicPort() }.toTypedArray()).also { it.start() }
    }

    override fun after() = greenMail.stop()

    /** A mailbox on the server and the Account that reaches it without TLS. */
    fun account(email: String, password: String = "secret", name: String = email.substringBefore("@")): Account {
        greenMail.setUser(email, email, password)
        return Account(
            UUID.randomUUID().toString(), email, name, email,
            "127.0.0.1", greenMail.imap.port, SecType.NONE,
            "127.0.0.1", greenMail.smtp.port, SecType.NONE,
            listOf(Identity(name, email)),
        )
    }

    /** The account stored in the app as setup would store it. */
    fun stored(email: String, password: String = "secret"): Account =
        Store.addOrUpdateAccount(context(), account(email, password), password)

    fun deliver(to: String, from: String, subject: String, body: String) =
        GreenMailUtil.sendTextEmail(to, from, subject, body, greenMail.smtp.serverSetup)

    companion object {
        fun context(): Context = ApplicationProvider.getApplicationContext()
    }
}
