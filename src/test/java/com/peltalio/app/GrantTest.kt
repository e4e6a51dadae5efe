/*
 * Runs a companion app's grant request end to end: a StubServer with GrantStub registered plays
 * the grant server, and MainActivity is launched with a token in EXTRA_GRANT_TOKEN. The account is
 * first stored with a stale password, so the first grant tap must show the wrong-password message,
 * grant nothing and keep the activity open. After the stored password is corrected, the second tap
 * must grant the mailbox, clear the activity's token, finish it, and start the companion action
 * with FLAG_ACTIVITY_CLEAR_TOP. The stub server is stopped in finally so a failed assertion
 * doesn't leave it running.
 */
package com.peltalio.app

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.peltalio.stubs.GrantStub
import com.peltalio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The companion app's grant request, from the launching intent to the grant server's answer. */
@RunWith(RobolectricTestRunner::class)
class GrantTest {
    @get:Rule(order = 0) val mail = MailServer()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    @Test
    fun grantSendsTheStoredPasswordAndReturnsToTheCompanionApp() {
        val ctx: Context = MailServer.context()
        val stubs = StubServer().start()
        try {
            // GrantStub gets the mail server's GreenMail instance and is registered on the stub
            // server.
            val grants = GrantStub(mail.greenMail).register(stubs)
            mail.stored("me@example.org")
            // Stored with a password the mail server no longer takes.
            val acc = Store.addOrUpdateAccount(ctx, mail.account("me@didamail.ir"), "old-password")
            ctx.getSharedPreferences("peltalio_ui", Context.MODE_PRIVATE).edit().putBoolean("intro_done", true).commit()
            // The token the grant is checked against through grantedMailbox.
            val token = grants.issueToken()
            val launch = Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_GRANT_TOKEN, token)
            val scenario = ActivityScenario.launch<MainActivity>(launch)
            lateinit var activity: MainActivity
            // Keeps the activity so isFinishing can be polled after each tap.
            scenario.onActivity { activity = it }

            ui.onNodeWithText("me@didamail.ir").assertExists()
            ui.onNodeWithText("دادن دسترسی").performSemanticsAction(SemanticsActions.OnClick) // below the fold of the default screen
            val wrong = "رمز این صندوق درست نیست؛ یه بار توی دیدامیل واردش شو و از دیدارا دوباره «اتصال» رو بزن."
            // The grant call is asynchronous, so the message is awaited rather than checked at
            // once.
            ui.waitUntil(20_000) { ui.onAllNodesWithText(wrong).fetchSemanticsNodes().isNotEmpty() }
            // The stale password left the token ungranted.
            assertNull(grants.grantedMailbox(token))
            assertFalse(activity.isFinishing)

            Store.addOrUpdateAccount(ctx, acc, "secret") // signed in again with the right password
            ui.onNodeWithText("دادن دسترسی").performSemanticsAction(SemanticsActions.OnClick)
            // Finishing is the sign that the grant completed.
            ui.waitUntil(20_000) { activity.isFinishing }
            assertEquals("me@didamail.ir", grants.grantedMailbox(token))
            // The activity drops the token once it has been used.
            assertNull(activity.grantToken)
            // The return to the companion app is started from the application context, so it is
            // read from the application's shadow.
            val back = shadowOf(ctx as Application).nextStartedActivity
            assertEquals("ir.didara.action.CONNECTED_APPS", back.action)
            assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
            scenario.close()
        } finally {
            stubs.stop()
        }
    }
}
