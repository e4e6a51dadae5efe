/*
 * Checks Store's persistence in Robolectric's app storage. It covers saving an account with its
 * password, updating by address, and removal that also clears the password and per-account values.
 * It also covers a settings round trip and byte encryption, including the header files Cache
 * writes. Raw files are read off disk to check that secrets do not appear in them as plain text.
 */
package com.peltalio.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The persistence every job rests on: accounts with passwords, settings, per-account values, encryption. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val ctx = MailServer.context()
    /**
     * The archive folder and auth type are set, so the list comparison after saving also covers
     * those fields.
     */
    private val acc = Account(
        "id1", "a@x.example", "A", "a@x.example", "imap.x.example", 993, SecType.SSL,
        "smtp.x.example", 587, SecType.STARTTLS, listOf(Identity("A", "a@x.example", "-- A")),
        archiveFolder = "Arch", authType = "google",
    )

    @Test
    fun accountsAndPasswordsAreStoredEncryptedAndRemoved() {
        Store.addOrUpdateAccount(ctx, acc, "pw1")
        // The same address again updates the stored account and keeps its id.
        val again = Store.addOrUpdateAccount(ctx, acc.copy(id = "id2", displayName = "B"), "pw2")
        assertEquals("id1", again.id)
        assertEquals(listOf(again), Store.loadAccounts(ctx))
        assertEquals("pw2", Store.passwordOf(ctx, "id1"))
        val prefs = File(ctx.applicationInfo.dataDir, "shared_prefs/peltalio_store.xml").readText()
        assertFalse("password in plain text", "pw2" in prefs)
        // A last-seen UID is set so that removal can be shown to reset it to -1 as well.
        Store.setLastSeenUid(ctx, "id1", 7)
        Store.removeAccount(ctx, "id1")
        assertTrue(Store.loadAccounts(ctx).isEmpty())
        assertEquals("", Store.passwordOf(ctx, "id1"))
        assertEquals(-1L, Store.lastSeenUid(ctx, "id1"))
    }

    @Test
    fun settingsKeepEveryFieldWithNestedAutoReply() {
        // Every field is given explicitly, including the nested AutoReply and a PIN hash, and the
        // loaded settings must equal them.
        val s = AppSettings("en", 2, 0, false, false, AutoReply(true, "Away", "Back Monday"), listOf("spam@x.example"), true, pinHash("1234"))
        Store.saveSettings(ctx, s)
        assertEquals(s, Store.loadSettings(ctx))
    }

    @Test
    fun cacheFilesAreEncrypted() {
        Store.loadAccounts(ctx)
        val plain = "secret subject".toByteArray()
        val enc = Store.encryptBytes(plain)
        // ISO-8859-1 maps every byte to one character, so the search works on any ciphertext.
        assertFalse(String(enc, Charsets.ISO_8859_1).contains("secret"))
        assertEquals("secret subject", String(Store.decryptBytes(enc)))
        val h = MsgHeader(5, 1, "<m@x>", "Ann", "ann@x.example", "me", "secret subject", 1L, false, false, false, false, 10)
        Cache.saveHeaders(ctx, "id1", "INBOX", listOf(h))
        assertEquals(listOf("secret subject"), Cache.loadHeaders(ctx, "id1", "INBOX").map { it.subject })
        // Folder names that the file names spell alike keep their own lists.
        Cache.saveHeaders(ctx, "id1", "A/B", listOf(h))
        // A:B is saved second with another subject, so it would overwrite A/B's list if both
        // landed in one file.
        Cache.saveHeaders(ctx, "id1", "A:B", listOf(h.copy(subject = "other")))
        assertEquals(listOf("secret subject"), Cache.loadHeaders(ctx, "id1", "A/B").map { it.subject })
        // Walks the whole app data directory for the files starting with h_ and checks that the
        // subject is not in any of them in plain text.
        val files = ctx.filesDir.parentFile!!.walkTopDown().filter { it.isFile && it.name.startsWith("h_") }.toList()
        assertTrue(files.isNotEmpty())
        files.forEach { assertFalse(String(it.readBytes(), Charsets.ISO_8859_1).contains("secret")) }
    }
}
