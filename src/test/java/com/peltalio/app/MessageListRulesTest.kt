/*
 * Checks the rules under the message list without its screen: mergeHeaders run on a plain state
 * list, messageListAct run with hand-made remote calls and patches, and ArchiveMessageAction run
 * against the mail server. Each call is wrapped in runBlocking and coroutineScope, so whatever it
 * launches has finished before the assertions read the list, the cache or the server folders.
 */
package com.peltalio.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the message list rests on: merging pages, what a row action leaves behind, where archiving goes. */
@RunWith(RobolectricTestRunner::class)
class MessageListRulesTest {
    @get:Rule val mail = MailServer()

    private val ctx get() = MailServer.context()
    private val inbox = FolderInfo("INBOX", "INBOX", "inbox")

    /**
     * Headers differ only in uid and seen, and the uid fills two positions, so the expected order
     * is the same whichever of the two the merge sorts by.
     */
    private fun h(uid: Long, seen: Boolean = false) =
        MsgHeader(uid, 1, "", "Sara", "sara@example.org", "", "m$uid", uid, seen, false, false, false, 1)

    @Test
    fun mergeReplacesByUidAddsTheRestAndKeepsNewestFirst() {
        val list = mutableStateListOf(h(5), h(3))
        // The existing 5 is replaced by its seen copy, 4 and 1 are added, and the list ends sorted
        // 5, 4, 3, 1.
        mergeHeaders(list, listOf(h(1), h(5, seen = true), h(4)))
        assertEquals(listOf(h(5, seen = true), h(4), h(3), h(1)), list.toList())
    }

    @Test
    fun rowActionWritesTheCacheOnlyWhenTheServerTookIt() {
        val acc = mail.stored("ana@example.org")
        val (a, b) = h(2) to h(1)
        val list = mutableStateListOf(a, b)
        val gen = mutableStateOf(0)
        // Seeds the cache with the same list, so any later write shows as a difference.
        Cache.saveHeaders(ctx, acc.id, "INBOX", list)
        // gen is the list's generation; the remote call can bump it to act as a list reset
        // happening mid-call.
        fun act(msg: MsgHeader, remote: suspend () -> Unit, patch: (List<MsgHeader>) -> List<MsgHeader>) =
            runBlocking { coroutineScope { messageListAct(list, this, gen, ctx, acc, inbox, msg, remote, patch) } }
        fun cached() = Cache.loadHeaders(ctx, acc.id, "INBOX")

        // The server refuses: the message is back as it was, in its place, and the cache is untouched.
        act(a, { throw IOException("down") }, OtherHeadersFilter(a))
        // A failing mark-as-read leaves the row unread.
        act(b, { throw IOException("down") }, MarkSeenMapper(b, true))
        assertEquals(listOf(a, b), list.toList())
        assertEquals(listOf(a, b), cached())
        // The list was reset while the server call ran: the new list stands.
        act(a, { gen.value++; throw IOException("down") }, OtherHeadersFilter(a))
        // The removal stood because the generation changed before the failure came back.
        assertEquals(listOf(b), list.toList())
        // No server success, so the cache keeps both rows.
        assertEquals(listOf(a, b), cached())
        // The server took it: the cache follows the list.
        act(b, {}, MarkSeenMapper(b, true))
        // Only b was left, now seen.
        assertEquals(listOf(h(1, seen = true)), list.toList())
        assertEquals(list.toList(), cached())
    }

    @Test
    fun archiveGoesToTheArchiveFolderElseAllMailElseArchiveButNeverToItself() {
        val acc = mail.stored("ana@example.org")
        (1..5).forEach { mail.deliver(acc.email, "sara@example.org", "m$it", "x") }
        mail.greenMail.waitForIncomingEmail(5)
        // Newest first, so hs[0] holds m5 and hs[4] holds m1.
        val hs = MailEngine.fetchHeadersPage(acc, "secret", "INBOX", 10).first
        val list = mutableStateListOf<MsgHeader>().apply { addAll(hs) }
        val gen = mutableStateOf(0)
        fun archive(i: Int, folders: List<FolderInfo>, a: Account = acc, from: FolderInfo = inbox) =
            runBlocking { coroutineScope { ArchiveMessageAction(a, folders, from, hs[i], "secret", list, this, gen, ctx)() } }
        fun on(folder: String) = MailEngine.fetchHeadersPage(acc, "secret", folder, 10).first.map { it.subject }
        val all = FolderInfo("AllMail", "AllMail", "all")

        // A folder with the archive role wins, whatever its name.
        archive(0, listOf(inbox, FolderInfo("Saved", "Saved", "archive"), all))
        // The account's archiveFolder comes before an all-mail folder.
        archive(1, listOf(inbox, all), acc.copy(archiveFolder = "Kept"))
        // With neither, the all-mail folder is used.
        archive(2, listOf(inbox, all))
        // With no candidate in the list, the message goes to a folder named Archive.
        archive(3, listOf(inbox))
        // Archiving from the archive folder itself does nothing.
        archive(4, listOf(inbox), from = FolderInfo("Archive", "Archive", "archive"))

        assertEquals(listOf("m5"), on("Saved"))
        assertEquals(listOf("m4"), on("Kept"))
        assertEquals(listOf("m3"), on("AllMail"))
        assertEquals(listOf("m2"), on("Archive"))
        // Only the message archived from the archive folder stays in the inbox.
        assertEquals(listOf("m1"), on("INBOX"))
        // Every archived row left the list; the one not moved stays.
        assertEquals(listOf(hs[4]), list.toList())
    }
}
