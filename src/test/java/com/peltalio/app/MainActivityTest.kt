/*
 * Launches MainActivity under Robolectric and checks what it shows first: the intro once, setup
 * when no account exists, the account chosen by a notification's extra, the composer from a mailto
 * link, the PIN gate and the saved language. Most tests call skipIntro before launching, and each
 * launched scenario is closed by use before the next, so a second launch in the same test reads
 * the saved state afresh.
 */
package com.peltalio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start of the app: intro, setup, the intents MainActivity reads, the PIN gate, language and direction. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val mail = MailServer()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    private val ctx: Context get() = MailServer.context()
    private val fa = Strings(Lang.FA)

    /**
     * Waits for idle so the first frame has composed before any assertion.
     */
    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { ui.waitForIdle() }

    /**
     * commit writes synchronously, so the flag is stored before the launch that follows.
     */
    private fun skipIntro() = ctx.getSharedPreferences("peltalio_ui", Context.MODE_PRIVATE).edit().putBoolean("intro_done", true).commit()

    private fun shows(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun introShowsOnceThenSetupWhenThereIsNoAccount() {
        launch().use {
            assertTrue(shows(fa.slogan))
            ui.onNodeWithText(fa.done).performClick()
            ui.waitForIdle()
            assertFalse(shows(fa.slogan))
            assertTrue(shows(fa.setupIntro))
        }
        // The intro flag persists, so a second launch goes straight past it.
        launch().use { assertFalse("intro again after restart", shows(fa.slogan)) }
    }

    @Test
    fun notificationIntentOpensItsAccount() {
        skipIntro()
        mail.stored("ana@example.org")
        val bob = mail.stored("bob@example.org")
        mail.deliver("bob@example.org", "sara@example.org", "For Bob only", "hi")
        // The message exists only in the second account's inbox, so seeing it proves the extra
        // opened that account and not the first one.
        launch(Intent(ctx, MainActivity::class.java).putExtra("account", bob.id)).use {
            ui.waitUntil(10_000) { shows("For Bob only") }
        }
    }

    @Test
    fun mailtoOpensTheComposerOnceAnAccountExists() {
        skipIntro()
        mail.stored("ana@example.org")
        // Recipient and subject both come from the mailto URI.
        launch(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.org?subject=Lunch"))).use {
            ui.waitUntil(5_000) { shows(fa.newMessage) }
            assertTrue(shows("bob@example.org"))
            assertTrue(shows("Lunch"))
        }
    }

    @Test
    fun pinGatesTheAppWhenTheLockIsOn() {
        skipIntro()
        mail.stored("ana@example.org")
        mail.deliver("ana@example.org", "sara@example.org", "Behind the lock", "hi")
        // The lock is on, with the hash of the correct PIN.
        Store.saveSettings(ctx, AppSettings(appLockEnabled = true, appLockPinHash = pinHash("2468")))
        // The assistant's orb is found by its content description.
        val orb = { ui.onAllNodes(hasContentDescription("یوز")).fetchSemanticsNodes().isNotEmpty() }
        launch().use {
            assertTrue(shows(fa.enterPin))
            // Nothing of the assistant may show while the gate is up.
            assertFalse("assistant over the lock", orb())
            // performTextInput adds to what the field holds, so entering the right PIN later needs
            // the gate to empty the field after a wrong one.
            ui.onNode(hasSetTextAction()).performTextInput("1111")
            ui.onNodeWithText(fa.done).performClick()
            ui.waitForIdle()
            assertTrue(shows(fa.wrongPin))
            ui.onNode(hasSetTextAction()).performTextInput("2468")
            ui.onNodeWithText(fa.done).performClick()
            ui.waitUntil(10_000) { shows("Behind the lock") }
            assertFalse(shows(fa.enterPin))
            // The orb appears only once the app is unlocked.
            assertTrue(orb())
        }
    }

    @Test
    fun languageSettingChoosesTheStringsAndTheDirection() {
        launch().use {
            val node = ui.onNodeWithText(fa.slogan).fetchSemanticsNode()
            // With no language saved, the FA strings show in right-to-left layout.
            assertEquals(LayoutDirection.Rtl, node.layoutInfo.layoutDirection)
        }
        // Saving the language before the next launch switches both the strings and the direction.
        Store.saveSettings(ctx, AppSettings(lang = "en"))
        val en = Strings(Lang.EN)
        launch().use {
            val node = ui.onNodeWithText(en.slogan).fetchSemanticsNode()
            assertEquals(LayoutDirection.Ltr, node.layoutInfo.layoutDirection)
            assertFalse(shows(fa.slogan))
        }
    }
}
