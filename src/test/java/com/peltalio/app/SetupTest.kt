/*
 * Drives MainActivity end to end under Robolectric. start marks the intro as done and launches the
 * activity; the helpers tap nodes by text and type into fields by their index among the editable
 * nodes. landsOnList waits until the account is stored and the setup form is gone. The empty
 * compose rule attaches to the launched activity, and the stub server answers the autoconfig,
 * OAuth, captcha and signup requests. The scenario and the server are closed after each test.
 */
package com.peltalio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.peltalio.stubs.AutoconfigStub
import com.peltalio.stubs.CaptchaStub
import com.peltalio.stubs.GoogleOAuthStub
import com.peltalio.stubs.SignupStub
import com.peltalio.stubs.StubServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Account setup, Google sign-in, signup and the phone prompt, from MainActivity with GreenMail and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule(order = 0) val mail = MailServer()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    /**
     * A getter, so the context is fetched again on every use.
     */
    private val ctx: Context get() = MailServer.context()
    private val fa = Strings(Lang.FA)
    private val stubs = StubServer().start()
    /**
     * Null until start runs, so stop closes it only in tests that launched the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() { scenario?.close(); stubs.stop() }

    private fun start() {
        // commit writes synchronously, so the flag is saved before the activity is launched.
        ctx.getSharedPreferences("peltalio_ui", Context.MODE_PRIVATE).edit().putBoolean("intro_done", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.waitForIdle()
    }

    /**
     * Takes the first match, since a text can appear more than once, and scrolls so off-screen
     * buttons can take the click.
     */
    private fun tap(text: String) { ui.onAllNodesWithText(text).onFirst().performScrollTo().performClick(); ui.waitForIdle() }
    /**
     * Takes the last match where tap takes the first; used for choices and buttons in dialogs.
     */
    private fun tapInDialog(text: String) { ui.onAllNodesWithText(text).onLast().performClick(); ui.waitForIdle() }
    private fun shows(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fields are addressed by position among all editable nodes on screen, so the indexes used
     * below depend on the form shown at that moment.
     */
    private fun type(i: Int, text: String) { ui.onAllNodes(hasSetTextAction())[i].performScrollTo().performTextReplacement(text); ui.waitForIdle() }
    private fun typeLast(text: String) { ui.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text); ui.waitForIdle() }
    /**
     * Waits up to 30 seconds, for flows that wait on round trips to the stub and mail servers.
     */
    private fun await(what: () -> Boolean) = ui.waitUntil(30_000) { what() }

    /** The autoconfig file of [domain] names this GreenMail without TLS. */
    private fun publish(domain: String) =
        AutoconfigStub(stubs).publish(domain, "127.0.0.1", mail.greenMail.imap.port, "127.0.0.1", mail.greenMail.smtp.port)

    /** Stored, and the list shown instead of the setup form. */
    private fun landsOnList(email: String): Account {
        // The address must be stored and neither the test-and-save nor the sign-in button may be
        // shown, which together mean the UI has left the form.
        await { Store.loadAccounts(ctx).any { it.email == email } && !shows(fa.testAndSave) && !shows(fa.signIn) }
        // single() also asserts that exactly one account exists.
        return Store.loadAccounts(ctx).single()
    }

    @Test
    fun manualSettingsAreTestedAndStored() {
        mail.greenMail.setUser("ana@example.org", "ana@example.org", "secret")
        start()
        type(0, "ana@example.org"); type(1, "secret")
        tap(fa.manualSetup)
        // Indexes 3 to 6 are the host and port fields shown once manual setup is opened.
        type(3, "127.0.0.1"); type(4, "${mail.greenMail.imap.port}")
        type(5, "127.0.0.1"); type(6, "${mail.greenMail.smtp.port}")
        // The no-security choice appears twice, first for IMAP and then for SMTP; the second is
        // scrolled into view before it is clicked.
        ui.onAllNodesWithText(fa.secNone).apply { get(0).performClick(); get(1).performScrollTo().performClick() }
        tap(fa.testAndSave)
        val a = landsOnList("ana@example.org")
        assertEquals(listOf(mail.greenMail.imap.port, SecType.NONE, SecType.NONE), listOf(a.imapPort, a.imapSec, a.smtpSec))
        assertEquals("secret", Store.passwordOf(ctx, a.id))
    }

    @Test
    fun autoconfigFindsTheServersFromTheAddress() {
        publish("corp.example")
        mail.greenMail.setUser("bob@corp.example", "bob@corp.example", "secret")
        start()
        type(0, "bob@corp.example"); type(1, "secret")
        tap(fa.signIn)
        val a = landsOnList("bob@corp.example")
        // The SMTP host and port can only have come from the published file, since nothing but the
        // address and password was typed.
        assertEquals("127.0.0.1:${mail.greenMail.smtp.port}", "${a.smtpHost}:${a.smtpPort}")
    }

    @Test
    fun wrongPasswordShowsTheAuthTextAndStoresNothing() {
        publish("corp.example")
        mail.greenMail.setUser("bob@corp.example", "bob@corp.example", "secret")
        start()
        type(0, "bob@corp.example"); type(1, "wrong")
        tap(fa.signIn)
        await { shows(fa.setupAuth) }
        // A failed sign-in leaves no account stored.
        assertTrue(Store.loadAccounts(ctx).isEmpty())
    }

    @Test
    fun googleSignInGoesThroughTheBrowserAndTheRedirect() {
        publish("workspace.example")
        // The OAuth endpoints sign this user into the mail server. The AccountManager shadow adds
        // a device account of type com.google with the same address, and the dialog then lists
        // that address for the tap.
        GoogleOAuthStub(mail.greenMail).user("gina@workspace.example", "Gina").register(stubs)
        shadowOf(android.accounts.AccountManager.get(ctx)).addAccount(android.accounts.Account("gina@workspace.example", "com.google"))
        start()
        tap(fa.googleSignIn)
        tapInDialog("gina@workspace.example")
        // The browser's part: open the page, which answers with the redirect to the app.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val c = URL(opened.dataString).openConnection() as HttpURLConnection
        // The redirect is not followed, so its Location header, the app's callback URI, can be
        // read.
        c.instanceFollowRedirects = false
        val back = Uri.parse(c.getHeaderField("Location"))
        // Only the part before the query is compared.
        assertEquals("${MainActivity.OAUTH_SCHEME}:/oauth2redirect", back.toString().substringBefore("?"))
        // Hands the redirect to the running activity as a new intent, on its thread.
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, back)) }
        val a = landsOnList("gina@workspace.example")
        assertEquals(listOf("google", "Gina"), listOf(a.authType, a.displayName))
        // What is stored is the refresh token; XOAUTH2 with a fresh access token reaches the mailbox.
        assertTrue(MailEngine.listFolders(a, Store.passwordOf(ctx, a.id)).any { it.path == "INBOX" })
    }

    @Test
    fun signupMakesAMailboxThatCanThenBeAdded() {
        val captcha = CaptchaStub().register(stubs)
        // Takes the captcha and the mail server, so a finished signup shows up as a user on the
        // mail server, as hasUser checks below.
        val signup = SignupStub(captcha, mail.greenMail).register(stubs)
        publish("mail.example")
        val phone = "0912 123 4567"
        start()
        tap(fa.createAccountBtn)
        type(0, "Neda"); type(1, "neda")
        // The check mark appears once the typed username is reported free.
        await { shows("✓ ${fa.addressFree}") }
        // The captcha: the box beside "I'm not a robot", then the text the image shows.
        fun solveCaptchaAndSend() {
            val label = ui.onNodeWithText("من ربات نیستم").fetchSemanticsNode()
            // The checkbox has no text of its own, so it is found as the sibling just before the
            // label among the parent's children.
            val box = label.parent!!.children.let { it[it.indexOfFirst { n -> n.id == label.id } - 1] }
            ui.onNode(SemanticsMatcher("captcha box") { it.id == box.id }).performScrollTo().performClick()
            // Seven editable nodes means the captcha field has joined the six form fields, at
            // index 6.
            await { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 7 }
            type(6, captcha.lastText.lowercase())
            tap("تأیید")
            // The send button must be enabled, not merely shown, which happens once the captcha is
            // accepted.
            await { ui.onAllNodes(hasText(fa.sendCode) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            tap(fa.sendCode)
            // The code step has replaced the send button.
            await { shows(fa.smsCode) && !shows(fa.sendCode) }
        }
        type(2, "0935 765 4321"); type(3, "longpass1"); type(4, "longpass1")
        solveCaptchaAndSend()
        // Back to the form for another phone number: the code goes to the new one.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ui.waitForIdle()
        type(2, phone)
        solveCaptchaAndSend()
        // On the code step, its only field is index 0.
        type(0, signup.smsCode(phone)!!)
        tap(fa.verify)
        await { shows(fa.emailCode) }
        type(0, signup.emailCode(phone)!!)
        tap(fa.verify)
        await { shows(fa.signupDone) }
        assertTrue(mail.greenMail.userManager.hasUser("neda@mail.example"))
        // Back to sign-in with the new address filled in; the password signs in.
        tap(fa.backToSignIn)
        // The new address is already filled in, so only the password field, index 1, is typed.
        assertTrue(shows(fa.existingLogin) && shows("neda@mail.example"))
        type(1, "longpass1")
        tap(fa.signIn)
        landsOnList("neda@mail.example")
    }

    @Test
    fun phoneVerificationPromptOnTheList() {
        // This CaptchaStub is never registered, since the prompt flow asks for no captcha.
        val signup = SignupStub(CaptchaStub(), mail.greenMail).register(stubs)
        // With an account already stored, the app opens on the list, where the prompt appears.
        mail.stored("old@mail.example")
        start()
        await { shows(fa.phoneVerifyTitle) }
        typeLast("0912 123 4567")
        tapInDialog(fa.sendCode)
        await { shows(fa.smsCode) }
        typeLast(signup.smsCode("09121234567")!!)
        tapInDialog(fa.verify)
        await { !shows(fa.phoneVerifyTitle) }
        // Once verified, the signup API no longer asks for the prompt for this address.
        assertEquals(false, DidamailSignupApi.phoneStatus("old@mail.example").json.optBoolean("prompt"))
    }
}
