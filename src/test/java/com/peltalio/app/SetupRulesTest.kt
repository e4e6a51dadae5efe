/*
 * Tests the setup rules at three levels. submit calls setupScreenSubmit directly against the
 * rule's mail server and returns the error text and help flag it leaves behind. classifySetupError
 * is checked on exceptions built in place, and Autoconfig.discover is checked against an
 * autoconfig file published on the stub server. The captcha view is driven through the compose
 * rule against a captcha registered on that same stub server. The stub server starts with each
 * test instance and is stopped after each test.
 */
package com.peltalio.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.peltalio.stubs.AutoconfigStub
import com.peltalio.stubs.CaptchaStub
import com.peltalio.stubs.StubServer
import java.net.ServerSocket
import javax.mail.AuthenticationFailedException
import javax.mail.MessagingException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules setup rests on: which text a failure shows, what autoconfig picks, what the captcha takes. */
@RunWith(RobolectricTestRunner::class)
class SetupRulesTest {
    /**
     * Order 0 makes the mail server rule the outer rule, so the server is up before any compose
     * content is set and outlives it.
     */
    @get:Rule(order = 0) val mail = MailServer()
    @get:Rule(order = 1) val ui = createComposeRule()

    private val stubs = StubServer().start()
    /**
     * The expected texts come from the same Persian string table that submit hands to
     * setupScreenSubmit.
     */
    private val fa = Strings(Lang.FA)

    @After fun stop() = stubs.stop()

    /** setupScreenSubmit with manual settings against GreenMail (or a closed port): the error text and the help flag. */
    private fun submit(email: String, pw: String, imapPort: Int = mail.greenMail.imap.port): Pair<String, Boolean> {
        // Both states start empty and false, so the returned pair reads ("", false) when
        // setupScreenSubmit sets neither, which is what success looks like below.
        val error = mutableStateOf(""); val help = mutableStateOf(false)
        fun st(v: String) = mutableStateOf(v)
        // runBlocking lets the submit run from this plain test method and returns only once it is
        // done, so the states hold their final values.
        runBlocking {
            setupScreenSubmit(
                mutableStateOf(true), st("127.0.0.1"), st("$imapPort"), mutableStateOf(SecType.NONE),
                st("127.0.0.1"), st("${mail.greenMail.smtp.port}"), mutableStateOf(SecType.NONE), st(""),
                st(email), st(""), st(pw), mutableStateOf(true), MailServer.context(), {}, fa, error, help,
            )
        }
        return error.value to help.value
    }

    @Test
    fun failuresAreClassifiedIntoTheirTexts() {
        // All three addresses exist with the password "right", so with the wrong password only the
        // domain decides which text is shown.
        listOf("ann@gmail.com", "ann@mailhost.example", "ann@example.org").forEach { mail.greenMail.setUser(it, it, "right") }
        // The gmail.com address gets its own text and is the only case here that sets the help
        // flag.
        assertEquals(fa.setupAuthGmail to true, submit("ann@gmail.com", "wrong"))
        // This domain maps to a separate auth text but still leaves the help flag off.
        assertEquals(fa.setupAuthDidamail to false, submit("ann@mailhost.example", "wrong"))
        assertEquals(fa.setupAuth to false, submit("ann@example.org", "wrong"))
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there.
        // The IMAP connect is refused, so the network text shows even with the right password.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(fa.setupNetwork to false, submit("ann@example.org", "right", closed))
        // An App Password typed in its groups of four still signs in.
        mail.greenMail.setUser("ann@gmail.com", "ann@gmail.com", "abcdefghijklmnop")
        // Success, shown by the empty error and false help flag, needs the spaces removed before
        // sign-in.
        assertEquals("" to false, submit("ann@gmail.com", "abcd efgh ijkl mnop"))
        // The stored password is the form without spaces. single() also proves that exactly one
        // account was saved across every call above, so none of the failed submits stored
        // anything.
        assertEquals("abcdefghijklmnop", Store.passwordOf(MailServer.context(), Store.loadAccounts(MailServer.context()).single().id))

        // A wrapped AuthenticationFailedException cause gives AUTH, just as a wrapped
        // SSLHandshakeException gives TLS on the next line.
        assertEquals(MailEngine.SetupError.AUTH, MailEngine.classifySetupError(MessagingException("x", AuthenticationFailedException("no"))))
        assertEquals(MailEngine.SetupError.TLS, MailEngine.classifySetupError(MessagingException("x", SSLHandshakeException("bad cert"))))
        // For plain exceptions the message decides: a timeout gives NETWORK, an OAuth
        // invalid_grant gives AUTH, and an unmatched message falls to OTHER.
        assertEquals(MailEngine.SetupError.NETWORK, MailEngine.classifySetupError(Exception("Connection timed out")))
        assertEquals(MailEngine.SetupError.AUTH, MailEngine.classifySetupError(IllegalStateException("google_oauth 400: invalid_grant")))
        assertEquals(MailEngine.SetupError.OTHER, MailEngine.classifySetupError(IllegalStateException("INBOX missing")))
    }

    @Test
    fun autoconfigPrefersKnownProvidersThenThePublishedFileThenAGuess() {
        // The file names one security value, STARTTLS, for both servers.
        AutoconfigStub(stubs).publish("corp.example", "imap.corp.example", 993, "smtp.corp.example", 587, "STARTTLS")
        // The Gmail address is resolved without the file. The input is trimmed, but its letter
        // case is kept in the last field.
        assertEquals(ServerGuess("imap.gmail.com", 993, SecType.SSL, "smtp.gmail.com", 465, SecType.SSL, "Ann@GMail.com"),
            Autoconfig.discover(" Ann@GMail.com "))
        // Only the SMTP side is checked for this provider: 587 with STARTTLS, where Gmail has 465
        // with SSL.
        assertEquals(587 to SecType.STARTTLS, Autoconfig.discover("ann@hotmail.com").let { it.smtpPort to it.smtpSec })
        // For a domain not known ahead, the published file decides, and its single STARTTLS value
        // is applied to IMAP as well, even at port 993.
        assertEquals(ServerGuess("imap.corp.example", 993, SecType.STARTTLS, "smtp.corp.example", 587, SecType.STARTTLS, "bo@corp.example"),
            Autoconfig.discover("bo@corp.example"))
        // With neither a known entry nor a file, the guess prefixes imap. and smtp. to the domain
        // and uses 993 and 465 over SSL.
        assertEquals(ServerGuess("imap.else.example", 993, SecType.SSL, "smtp.else.example", 465, SecType.SSL, "cy@else.example"),
            Autoconfig.discover("cy@else.example"))

        assertTrue(Autoconfig.isGmail("a@googlemail.com") && !Autoconfig.isGmail("a@corp.example"))
        assertTrue(Autoconfig.needsAppPassword("a@yahoo.com") && !Autoconfig.needsAppPassword("a@corp.example"))
        // Where no app password is needed, normalizePassword returns the input untouched, spaces
        // included, unlike the Gmail case in the first test.
        assertEquals(" pass word ", Autoconfig.normalizePassword("a@corp.example", " pass word "))
    }

    @Test
    fun captchaTakesFiveUppercaseCharactersAndReplacesAWrongChallenge() {
        // lastText is the challenge most recently served, which lets the test answer it or avoid
        // it.
        val captcha = CaptchaStub().register(stubs)
        var token = ""
        // token is written only through onToken and stays empty until a challenge is accepted.
        ui.setContent { CaptchaView(onToken = { token = it }) }
        // The clickable node beside that label is the checkbox, and clicking it loads a challenge.
        ui.onNode(hasClickAction() and hasAnySibling(hasText("من ربات نیستم"))).performClick()
        // The text field exists only once a challenge has loaded, so its appearance marks the
        // load.
        ui.waitUntil(15_000) { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val field = ui.onNode(hasSetTextAction())
        fun typed() = field.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // The input is upper-cased and cut to five characters: six are typed and five are kept.
        field.performTextReplacement("ab3cd9")
        assertEquals("AB3CD", typed())
        field.performTextReplacement("ab3c")
        // With four characters the confirm button stays disabled; it needs all five.
        ui.onNodeWithText("تأیید").assertIsNotEnabled()

        // A wrong answer: a message and a new image to read.
        val first = captcha.lastText
        // The answer is chosen so it cannot match the served challenge: if the challenge is AAAAA,
        // BBBBB is typed instead.
        field.performTextReplacement(if (first == "AAAAA") "BBBBB" else "AAAAA")
        ui.onNodeWithText("تأیید").assertIsEnabled().performClick()
        // Three conditions must hold together: the message shows, there is still exactly one
        // field, and the challenge text has changed. Together they mean the image was replaced
        // rather than a second one added.
        ui.waitUntil(15_000) {
            ui.onAllNodes(hasText("اشتباه بود؛ کپچای تازه‌ای می‌آید")).fetchSemanticsNodes().isNotEmpty() &&
                ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 && captcha.lastText != first
        }
        assertEquals("", typed())
        assertTrue(token.isEmpty())

        // The right one, typed in lowercase: the accepted challenge is the token.
        field.performTextReplacement(captcha.lastText.lowercase())
        ui.onNodeWithText("تأیید").performClick()
        ui.waitUntil(15_000) { token.isNotEmpty() }
        // redeem returning true shows the token is the challenge the stub accepted.
        assertTrue(captcha.redeem(token))
    }
}
