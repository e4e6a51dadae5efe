/*
 * The app's single activity. It reads what the launching intent asks for (a notification's
 * account, the Google sign-in redirect, the companion app's grant token, a mailto: request), holds
 * the navigation and session state as MutableState values, provides the theme locals and shows
 * MainActivityContent. The background sync job and push are started from here.
 */
package com.peltalio.app

import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

class MainActivity : ComponentActivity() {
    /** Grant request of the companion app, shown before anything else. */
    var grantToken by mutableStateOf<String?>(null)
    /** Google sign-in redirect, finished by the setup screen. */
    var oauthRedirect by mutableStateOf<Uri?>(null)
    /** Account whose new-mail notification was tapped. */
    var pendingAccountId by mutableStateOf<String?>(null)
    /** A mailto: request, opened in the composer once an account exists. */
    var pendingCompose by mutableStateOf<ComposeInit?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readIntent(intent)
        // The connection ports that worked last are tried first, and a new winner is saved back.
        Store.loadAccounts(this).forEach {
            MailEngine.seedWinningPort("imap", it.imapHost, it.imapPort)
            MailEngine.seedWinningPort("smtp", it.smtpHost, it.smtpPort)
        }
        val app = applicationContext
        MailEngine.onWinningPort = { kind, host, port ->
            val all = Store.loadAccounts(app)
            val updated = all.map {
                if (kind == "imap" && it.imapHost == host) it.copy(imapPort = port)
                else if (kind == "smtp" && it.smtpHost == host) it.copy(smtpPort = port) else it
            }
            if (updated != all) Store.saveAccounts(app, updated, emptyMap())
        }
        ensureChannels(this)
        scheduleSync(this)
        startPushIfEnabled(this)
        val ui = getSharedPreferences("peltalio_ui", MODE_PRIVATE)
        setContent {
            val accounts = remember { mutableStateOf(Store.loadAccounts(this)) }
            val settings = remember { mutableStateOf(Store.loadSettings(this)) }
            val activeId = remember { mutableStateOf(accounts.value.firstOrNull()?.id) }
            val view = remember { mutableStateOf(if (accounts.value.isEmpty()) View.SETUP else View.LIST) }
            val folders = remember { mutableStateOf(emptyList<FolderInfo>()) }
            val currentFolder = remember { mutableStateOf(accounts.value.firstOrNull()?.let { FolderInfo("INBOX", "INBOX", "inbox") }) }
            val readHeader = remember { mutableStateOf<MsgHeader?>(null) }
            val readFolder = remember { mutableStateOf<FolderInfo?>(null) }
            val composeInit = remember { mutableStateOf<ComposeInit?>(null) }
            val unlocked = remember { mutableStateOf(false) }
            val composeReturn = remember { mutableStateOf(View.LIST) }
            val readReturn = remember { mutableStateOf(View.LIST) }
            val settingsPage = remember { mutableStateOf(SettingsPage.HOME) }
            val introDone = remember { mutableStateOf(ui.getBoolean("intro_done", false)) }
            val scope = rememberCoroutineScope()
            val account = accounts.value.firstOrNull { it.id == activeId.value }

            LaunchedEffect(introDone.value) { if (introDone.value) ui.edit().putBoolean("intro_done", true).apply() }
            LaunchedEffect(account?.id) {
                runCatching { FolderRefresh(account, this@MainActivity, activeId, folders, currentFolder)() }
            }
            LaunchedEffect(pendingAccountId, accounts.value) {
                PendingAccountSwitch(this@MainActivity, accounts, activeId, view, folders, currentFolder, readHeader, readFolder, composeInit)()
            }
            LaunchedEffect(pendingCompose, account?.id) {
                PendingComposeRestore(this@MainActivity, account, composeReturn, composeInit, view)()
            }
            LaunchedEffect(oauthRedirect) { OauthRedirectSetup(this@MainActivity, view)() }

            val lang = if (settings.value.lang == "en") Lang.EN else Lang.FA
            val pal = palFor(settings.value.themeMode, isSystemInDarkTheme())
            CompositionLocalProvider(
                LocalPal provides pal,
                LocalStrings provides Strings(lang),
                LocalRtl provides (lang == Lang.FA),
                LocalLayoutDirection provides if (lang == Lang.FA) LayoutDirection.Rtl else LayoutDirection.Ltr,
            ) {
                MainActivityContent(
                    pal, account, this, accounts, activeId, view, folders, currentFolder, readHeader, readFolder,
                    composeInit, settings, unlocked, scope, composeReturn, readReturn, settingsPage, introDone,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
    }

    private fun readIntent(i: Intent?) {
        i ?: return
        i.getStringExtra("account")?.let { pendingAccountId = it }
        i.getStringExtra(EXTRA_GRANT_TOKEN)?.takeIf { it.isNotBlank() }?.let { grantToken = it }
        val data = i.data
        when {
            data?.scheme == OAUTH_SCHEME -> oauthRedirect = data
            data != null && MailTo.isMailTo(data.toString()) -> MailTo.parse(data.toString()).let { m ->
                pendingCompose = ComposeInit("", to = m.to.orEmpty(), cc = m.cc.orEmpty(), subject = m.subject.orEmpty(), body = m.body.orEmpty())
            }
        }
    }

    companion object {
        /** The companion app sends its grant request with the token in this extra. */
        const val EXTRA_GRANT_TOKEN = "grant_token"
        /** Scheme of the Google sign-in redirect URI (GoogleOAuth's redirect). */
        const val OAUTH_SCHEME = "com.peltalio.app"
    }
}
