/*
 * Drives the assistant overlay end to end under Robolectric. Each UI test stores an account for a
 * GreenMail mailbox, marks the intro as done, launches MainActivity, and works the Compose tree by
 * text, content description and set-text nodes. A StubServer answers the assistant host and bumps
 * a shared counter on every request, so tests can assert how many questions left the device. The
 * last two tests call yoozOverlaySend directly with fresh state holders and read the last message,
 * checking prepared answers and error texts without the screen.
 */
package com.peltalio.app

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.peltalio.app.core.YoozOfflineQa
import com.peltalio.stubs.StubRequest
import com.peltalio.stubs.StubResponse
import com.peltalio.stubs.StubServer
import com.peltalio.stubs.YoozStub
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The assistant overlay on the list, the reader and the composer, against GreenMail and the assistant stand-in. */
@RunWith(RobolectricTestRunner::class)
class YoozOverlayTest {
    /**
     * Order 0 starts GreenMail before the compose rule and stops it after, so its ports exist when
     * start() builds the account.
     */
    @get:Rule(order = 0) val mail = MailServer()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    private val ctx: Context get() = MailServer.context()
    private val me = "new@mail.example"
    /**
     * JUnit makes a new instance per test, so this count starts at 0 in each test.
     */
    private val server = AtomicInteger()
    private var stub: StubServer? = null

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * System properties are JVM-wide, so the dead endpoint one test sets must be cleared or it
     * would reach the next test.
     */
    @After fun stopStub() { scenario?.close(); stub?.stop(); System.clearProperty("peltalio.endpoint") }

    /** The stand-in, counting the questions that reach it. */
    private fun startStub(handler: (StubRequest) -> StubResponse = YoozStub()) {
        // The count rises before the handler runs, so error replies are counted too.
        stub = StubServer().register(YoozStub.HOST) { server.incrementAndGet(); handler(it) }.start()
    }

    private fun start(signature: String = "") {
        Store.addOrUpdateAccount(ctx, mail.account(me).copy(identities = listOf(Identity("new", me, signature))), "secret")
        // With intro_done set, the app opens on the mailbox screen rather than the intro.
        ctx.getSharedPreferences("peltalio_ui", Context.MODE_PRIVATE).edit().putBoolean("intro_done", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.waitForIdle()
    }

    private fun tap(text: String) { ui.onAllNodesWithText(text).onLast().performClick(); ui.waitForIdle() }
    /**
     * Returns the topic text itself, so callers can pass it straight to offline().
     */
    private fun topic(i: Int) = YoozOfflineQa.topicsFa[i].also {
        // the chips sit in a reverse-scrolling column that the default screen cuts off at the top
        ui.onNodeWithText(it).performSemanticsAction(SemanticsActions.OnClick); ui.waitForIdle()
    }
    /**
     * A substring match, so an answer shown inside a longer bubble still counts.
     */
    private fun shows(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws after 15 s, which fails the test.
     */
    private fun waitFor(text: String) = ui.waitUntil(15_000) { shows(text) }
    private fun openSheet() { ui.onNode(hasContentDescription("یوز")).performClick(); ui.waitForIdle() }
    /**
     * Takes the last text-accepting node, which these tests treat as the open sheet's input; the
     * IME action then sends the question.
     */
    private fun ask(question: String) {
        ui.onAllNodes(hasSetTextAction()).onLast().performTextInput(question)
        ui.onAllNodes(hasSetTextAction()).onLast().performImeAction()
    }
    /**
     * The !! makes a question with no prepared answer fail the test at once.
     */
    private fun offline(q: String) = YoozOfflineQa.answer(q, null, true)!!

    @Test
    fun orbOpensSheetAndTopicGetsItsOfflineAnswer() {
        startStub()
        start()
        openSheet()
        waitFor(offline(topic(2)))
        assertEquals(0, server.get())
    }

    @Test
    fun freeQuestionGetsTheServersAnswer() {
        startStub()
        start()
        openSheet()
        ask("what is two plus three")
        // The expected reply quotes the question and counts its 5 words.
        waitFor("«what is two plus three» (5 words)")
    }

    @Test
    fun withTheServerDownTheFallbackShows() {
        startStub()
        val dead = stub!!.endpoint
        // Setting stub to null keeps @After from stopping it twice; nothing listens at the saved
        // endpoint any more.
        stub!!.stop(); stub = null
        System.setProperty("peltalio.endpoint", dead)
        start()
        openSheet()
        ask("what is two plus three")
        waitFor(YoozOfflineQa.fallback(true))
    }

    @Test
    fun voiceToggleSpeaksTheAnswer() {
        startStub()
        start()
        openSheet()
        // Tapping the "off" label turns speech on before a topic is chosen.
        tap("صدا: خاموش")
        val answer = offline(topic(0))
        waitFor(answer)
        assertEquals(answer, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun replyDraftedInTheReaderOpensTheComposerWithIt() {
        startStub()
        // Delivered before launch, so the message is in the inbox when the list first loads.
        mail.deliver(me, "ana@example.org", "Meeting", "Can we meet on Monday at ten?")
        start()
        waitFor("Meeting")
        tap("Meeting")
        openSheet()
        ask("یه پاسخ مودبانه بنویس")
        // The test expects the longer question to get the same prepared answer as this shorter
        // phrase.
        val draft = offline("پاسخ مودبانه")
        waitFor(draft)
        tap("استفاده در ایمیل")
        // startsWith lets the composer body hold more text after the draft.
        ui.waitUntil(15_000) { bodies().any { it.startsWith(draft) } }
    }

    @Test
    fun textAppliedInTheComposerGoesAboveTheSignature() {
        startStub()
        start(signature = "Ana")
        tap(Strings(Lang.FA).compose)
        openSheet()
        ask("متن ایمیلم رو بنویس")
        val text = offline("متن ایمیلم رو بنویس")
        waitFor(text)
        tap("استفاده در ایمیل")
        // The exact body is the text, a blank line, the "-- " signature delimiter line, then the
        // signature.
        ui.waitUntil(15_000) { bodies().contains("$text\n\n-- \nAna") }
    }

    /**
     * Nodes without EditableText give null and are dropped.
     */
    private fun bodies() = ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text }

    // Rules: the prepared answers come before the server; each error code the client knows shows its text.

    private fun send(q: String, mailbox: String = me): String {
        val msgs = mutableStateListOf<YoozMsg>()
        runBlocking {
            // Each error string is a distinct marker, so the returned text shows which case the
            // send took.
            yoozOverlaySend(msgs, "", true, this, mutableStateOf(false), mutableStateOf(q), mutableStateOf(false),
                mutableStateOf<TextToSpeech?>(null), ctx, mailbox, "secret", "limit", "busy", "blocked", "connect", q)
        }
        return msgs.last().text
    }

    @Test
    fun offlineAnswerIsChosenBeforeTheServer() {
        startStub()
        // Each suggested topic has its own prepared answer, and none of them reaches the server.
        val answers = YoozOfflineQa.topicsFa.map { send(it) }
        // No two topics share an answer.
        assertEquals(YoozOfflineQa.topicsFa.size, answers.distinct().size)
        assertEquals(YoozOfflineQa.topicsFa.map { offline(it) }, answers)
        assertEquals(0, server.get())
        assertEquals("«where is my invoice» (4 words)", send("where is my invoice"))
        // Only a question with no prepared answer reaches the server, moving the count from 0 to
        // 1.
        assertEquals(1, server.get())
    }

    @Test
    fun errorCodesShowTheirTexts() {
        // The stand-in here answers with the error named in the question.
        startStub { StubResponse(400, """{"error":"${org.json.JSONObject(it.body).getString("message")}"}""") }
        assertEquals("connect", send("not_connected"))
        assertEquals("limit", send("daily_limit"))
        assertEquals("busy", send("busy"))
        assertEquals("blocked", send("yooz_blocked"))
        // Codes with no marker of their own fall back to the offline text.
        assertEquals(YoozOfflineQa.fallback(true), send("unavailable"))
        assertEquals(YoozOfflineQa.fallback(true), send("quota"))
        // Without a mailbox of the provider the question never leaves the device.
        assertEquals("connect", send("anything", mailbox = ""))
        // The first six sends each reach the stub; the empty-mailbox send does not.
        assertEquals(6, server.get())
    }
}
