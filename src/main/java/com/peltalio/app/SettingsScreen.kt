/*
 * Holds the settings screen's helpers: one-line read and write functions over Compose MutableState
 * holders, a routine that applies a new AppSettings, and a mapping from each SettingsPage to its
 * title string. Each accessor only reads or assigns value on the holder passed in, so the caller
 * keeps ownership of the holder. Assigning a new value lets Compose recompose whatever reads that
 * state. updateSettings builds on writeSettings, and settingsTitle reads only its Strings
 * argument. SettingsScreen, which draws the home list and every page with these helpers, follows
 * them, and then SecPicker, IdentityEditor and the identity editor's helpers.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.Dialog
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Read/write accessors for the settings screen's delegated state.
private fun readSettings(settings: MutableState<AppSettings>) = settings.value
private fun writeSettings(settings: MutableState<AppSettings>, value: AppSettings) { settings.value = value }

/** Stores an AppSettings change in state, persists it and fires the settings-changed callback. */
private fun updateSettings(ctx: Context, onSettingsChanged: () -> Unit, settings: MutableState<AppSettings>, ns: AppSettings) {
    // The three steps run in this order, so the callback fires only after both the in-memory state
    // and Store.saveSettings have received ns. If saveSettings throws, the state already holds ns
    // but the callback is skipped.
    writeSettings(settings, ns); Store.saveSettings(ctx, ns); onSettingsChanged()
}

/**
 * With no else branch, this expression compiles only while every SettingsPage case is listed, so a
 * new page needs a title here. For example, SYNC yields s.secSync, while HOME uses s.settings and
 * ACCOUNTS uses s.manageAccounts rather than a sec-prefixed entry.
 */
private fun settingsTitle(page: SettingsPage, s: Strings): String = when (page) {
    SettingsPage.HOME -> s.settings
    SettingsPage.ACCOUNTS -> s.manageAccounts
    SettingsPage.ACCOUNT -> s.secAccount
    SettingsPage.IDENTITIES -> s.secIdentities
    SettingsPage.SIGNATURE -> s.secSignature
    SettingsPage.AUTOREPLY -> s.secAutoReply
    SettingsPage.SPAM -> s.secSpam
    SettingsPage.SYNC -> s.secSync
    SettingsPage.APPEARANCE -> s.secAppearance
    SettingsPage.STORAGE -> s.secStorage
    SettingsPage.SECURITY -> s.secSecurity
    SettingsPage.ABOUT -> s.secAbout
}

private fun readSignOutFor(signOutFor: MutableState<Account?>) = signOutFor.value
/**
 * Internal, unlike most accessors here, so other code in the module can set it; passing null
 * clears the held account. readPassword, writeBusy and writeCacheSize are likewise internal.
 */
internal fun writeSignOutFor(signOutFor: MutableState<Account?>, value: Account?) { signOutFor.value = value }

private fun readName(name: MutableState<String>) = name.value
private fun writeName(name: MutableState<String>, value: String) { name.value = value }

private fun readUsername(username: MutableState<String>) = username.value
private fun writeUsername(username: MutableState<String>, value: String) { username.value = value }

internal fun readPassword(password: MutableState<String>) = password.value
private fun writePassword(password: MutableState<String>, value: String) { password.value = value }

private fun readImapHost(imapHost: MutableState<String>) = imapHost.value
private fun writeImapHost(imapHost: MutableState<String>, value: String) { imapHost.value = value }

/**
 * Ports are kept as raw String text. Nothing here parses or checks them, so an empty or
 * non-numeric entry is stored unchanged.
 */
private fun readImapPort(imapPort: MutableState<String>) = imapPort.value
private fun writeImapPort(imapPort: MutableState<String>, value: String) { imapPort.value = value }

private fun readImapSec(imapSec: MutableState<SecType>) = imapSec.value
private fun writeImapSec(imapSec: MutableState<SecType>, value: SecType) { imapSec.value = value }

private fun readSmtpHost(smtpHost: MutableState<String>) = smtpHost.value
private fun writeSmtpHost(smtpHost: MutableState<String>, value: String) { smtpHost.value = value }

private fun readSmtpPort(smtpPort: MutableState<String>) = smtpPort.value
private fun writeSmtpPort(smtpPort: MutableState<String>, value: String) { smtpPort.value = value }

private fun readSmtpSec(smtpSec: MutableState<SecType>) = smtpSec.value
private fun writeSmtpSec(smtpSec: MutableState<SecType>, value: SecType) { smtpSec.value = value }

private fun readBusy(busy: MutableState<Boolean>) = busy.value
internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun readConfirmRemove(confirmRemove: MutableState<Boolean>) = confirmRemove.value
private fun writeConfirmRemove(confirmRemove: MutableState<Boolean>, value: Boolean) { confirmRemove.value = value }

private fun readSel(sel: MutableState<Identity?>) = sel.value
private fun writeSel(sel: MutableState<Identity?>, value: Identity?) { sel.value = value }

private fun readSig(sig: MutableState<String>) = sig.value
private fun writeSig(sig: MutableState<String>, value: String) { sig.value = value }

private fun readSubj(subj: MutableState<String>) = subj.value
private fun writeSubj(subj: MutableState<String>, value: String) { subj.value = value }

private fun readBodyText(bodyText: MutableState<String>) = bodyText.value
private fun writeBodyText(bodyText: MutableState<String>, value: String) { bodyText.value = value }

private fun readNewSender(newSender: MutableState<String>) = newSender.value
private fun writeNewSender(newSender: MutableState<String>, value: String) { newSender.value = value }

/**
 * A null QuotaInfo is stored as given, and readQuota then returns null.
 */
private fun readQuota(quota: MutableState<QuotaInfo?>) = quota.value
private fun writeQuota(quota: MutableState<QuotaInfo?>, value: QuotaInfo?) { quota.value = value }

private fun readCacheSize(cacheSize: MutableState<Long>) = cacheSize.value
/**
 * The Long is stored as passed, with no range check.
 */
internal fun writeCacheSize(cacheSize: MutableState<Long>, value: Long) { cacheSize.value = value }

/**
 * The pin text is stored unchecked, whatever its length.
 */
private fun readPin(pin: MutableState<String>) = pin.value
private fun writePin(pin: MutableState<String>, value: String) { pin.value = value }

/**
 * The settings screen: the home list of pages and each page's content. MainActivityContent owns
 * the current page and the navigation; the values edited here are held in the state below and
 * written through Store (updateSettings for AppSettings, AccountSaveTask and identityEditorPersist
 * for the account), after which onAccountsChanged or onSettingsChanged reloads them app-wide.
 */
@Composable
fun SettingsScreen(
    page: SettingsPage,
    account: Account,
    accounts: List<Account>,
    onPage: (SettingsPage) -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onRemoveAccount: (Account) -> Unit,
    onAccountsChanged: () -> Unit,
    onSettingsChanged: () -> Unit,
    onSwitchAccount: (Account) -> Unit,
) {
    val pal = LocalPal.current
    val s = LocalStrings.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = remember { mutableStateOf(Store.loadSettings(ctx)) }
    val st = readSettings(settings)
    // The account page's buffers start from the stored account and are reloaded when it changes.
    val name = remember(account) { mutableStateOf(account.displayName) }
    val username = remember(account) { mutableStateOf(account.username) }
    val password = remember(account) { mutableStateOf(Store.passwordOf(ctx, account.id)) }
    val imapHost = remember(account) { mutableStateOf(account.imapHost) }
    val imapPort = remember(account) { mutableStateOf(account.imapPort.toString()) }
    val imapSec = remember(account) { mutableStateOf(account.imapSec) }
    val smtpHost = remember(account) { mutableStateOf(account.smtpHost) }
    val smtpPort = remember(account) { mutableStateOf(account.smtpPort.toString()) }
    val smtpSec = remember(account) { mutableStateOf(account.smtpSec) }
    val busy = remember { mutableStateOf(false) }
    val confirmSignOut = remember { mutableStateOf(false) }
    val confirmRemove = remember { mutableStateOf(false) }
    val signOutFor = remember { mutableStateOf<Account?>(null) }
    val sel = remember(account.id) { mutableStateOf<Identity?>(null) }
    val sig = remember(account.id) { mutableStateOf("") }
    val subj = remember { mutableStateOf(st.autoReply.subject) }
    val bodyText = remember { mutableStateOf(st.autoReply.body) }
    val newSender = remember { mutableStateOf("") }
    val quota = remember { mutableStateOf<QuotaInfo?>(null) }
    val cacheSize = remember { mutableStateOf(0L) }
    val pin = remember { mutableStateOf("") }
    val set: (AppSettings) -> Unit = { ns -> updateSettings(ctx, onSettingsChanged, settings, ns) }

    Column(Modifier.fillMaxSize().background(pal.bg).statusBarsPadding().imePadding()) {
        // Top bar: back leaves a page for the home list, and the home list for the mail list.
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn({ if (page == SettingsPage.HOME) onBack() else onPage(SettingsPage.HOME) }) {
                IcoBack(pal.text, 24.dp, rtl = LocalRtl.current)
            }
            Spacer(Modifier.width(6.dp))
            Txt(settingsTitle(page, s), 19, pal.text, FontWeight.Bold, maxLines = 1)
        }
        key(page) {
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(bottom = navBarBottom() + 16.dp)) {
                // Pages with fields keep them off the screen's edges.
                val pad = Modifier.padding(horizontal = 18.dp)
                when (page) {
                    SettingsPage.HOME -> {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            AvatarCircle(account.displayName.ifBlank { account.email }, 48)
                            Spacer(Modifier.width(12.dp))
                            Column {
                                Txt(account.displayName, 16, pal.text, FontWeight.Medium, maxLines = 1)
                                Txt(account.email, 13, pal.sub, maxLines = 1)
                            }
                        }
                        Divider()
                        SettingsPage.values().filter { it != SettingsPage.HOME }.forEach { p ->
                            NavRow(settingsTitle(p, s), if (p == SettingsPage.ACCOUNT) account.email else "", onClick = { onPage(p) })
                        }
                    }
                    SettingsPage.ACCOUNTS -> {
                        accounts.forEach { a ->
                            Row(
                                Modifier.fillMaxWidth().clickable { onSwitchAccount(a) }.padding(horizontal = 18.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                AvatarCircle(a.displayName.ifBlank { a.email })
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Txt(a.displayName.ifBlank { a.email }, 15, pal.text, maxLines = 1)
                                    Txt(a.email, 12, pal.sub, maxLines = 1)
                                    if (a.id == account.id) Txt(s.activeAccount, 11, pal.accent, FontWeight.Medium)
                                }
                                Box(
                                    Modifier.size(40.dp).clip(CircleShape).clickable(onClick = SignOutAction(a, signOutFor))
                                        .semantics { contentDescription = s.signOutThisAccount },
                                    contentAlignment = Alignment.Center,
                                ) { IcoPerson(pal.danger, 20.dp) }
                            }
                            Divider()
                        }
                        NavRow(s.addAnotherAccount, icon = { IcoPlus(pal.sub, 21.dp) }, onClick = onLogout)
                    }
                    SettingsPage.ACCOUNT -> Column(pad) {
                        Txt(account.email, 15, pal.text, FontWeight.Medium)
                        Spacer(Modifier.height(12.dp))
                        Field(readName(name), { writeName(name, it) }, s.identityName)
                        Spacer(Modifier.height(10.dp))
                        Field(readUsername(username), { writeUsername(username, it) }, s.username)
                        Spacer(Modifier.height(10.dp))
                        // A Google account signs in with its stored token, so there is no password to edit.
                        if (account.authType == "google") Txt(s.googleConnectedAccount, 13, pal.sub)
                        else Field(readPassword(password), { writePassword(password, it) }, s.password, password = true)
                        Spacer(Modifier.height(18.dp))
                        Txt(s.serverSettings, 16, pal.text, FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        Txt(s.imapServer, 14, pal.text, FontWeight.Medium)
                        Spacer(Modifier.height(6.dp))
                        Field(readImapHost(imapHost), { writeImapHost(imapHost, it) }, s.host, keyboard = KeyboardType.Uri)
                        Spacer(Modifier.height(8.dp))
                        Field(readImapPort(imapPort), { writeImapPort(imapPort, it) }, s.port, keyboard = KeyboardType.Number)
                        Spacer(Modifier.height(8.dp))
                        SecPicker(readImapSec(imapSec)) { writeImapSec(imapSec, it) }
                        Spacer(Modifier.height(14.dp))
                        Txt(s.smtpServer, 14, pal.text, FontWeight.Medium)
                        Spacer(Modifier.height(6.dp))
                        Field(readSmtpHost(smtpHost), { writeSmtpHost(smtpHost, it) }, s.host, keyboard = KeyboardType.Uri)
                        Spacer(Modifier.height(8.dp))
                        Field(readSmtpPort(smtpPort), { writeSmtpPort(smtpPort, it) }, s.port, keyboard = KeyboardType.Number)
                        Spacer(Modifier.height(8.dp))
                        SecPicker(readSmtpSec(smtpSec)) { writeSmtpSec(smtpSec, it) }
                        Spacer(Modifier.height(18.dp))
                        Btn(if (readBusy(busy)) s.connecting else s.testAndSave, {
                            writeBusy(busy, true)
                            // A port that is not a number keeps the stored one.
                            val updated = account.copy(
                                displayName = readName(name).trim(), username = readUsername(username).trim(),
                                imapHost = readImapHost(imapHost).trim(), imapPort = readImapPort(imapPort).trim().toIntOrNull() ?: account.imapPort,
                                imapSec = readImapSec(imapSec),
                                smtpHost = readSmtpHost(smtpHost).trim(), smtpPort = readSmtpPort(smtpPort).trim().toIntOrNull() ?: account.smtpPort,
                                smtpSec = readSmtpSec(smtpSec),
                            )
                            scope.launch { AccountSaveTask(account, ctx, password, updated, busy, s, onAccountsChanged).run() }
                        }, enabled = !readBusy(busy), modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(12.dp))
                        Divider()
                        NavRow(s.signOutThisAccount, onClick = ConfirmSignOutAction(confirmSignOut))
                        NavRow(s.removeAccount, icon = { IcoTrash(pal.danger, 21.dp) }, onClick = { writeConfirmRemove(confirmRemove, true) })
                    }
                    SettingsPage.IDENTITIES -> IdentityEditor(account, onAccountsChanged)
                    SettingsPage.SIGNATURE -> {
                        // Selects the first identity while none (or one no longer stored) is selected.
                        LaunchedEffect(account.identities) {
                            if (readSel(sel) !in account.identities) {
                                val first = account.identities.firstOrNull()
                                writeSel(sel, first); writeSig(sig, first?.signature.orEmpty())
                            }
                        }
                        account.identities.forEach { id ->
                            Choice("${id.name} <${id.email}>", id == readSel(sel)) { writeSel(sel, id); writeSig(sig, id.signature) }
                        }
                        Spacer(Modifier.height(10.dp))
                        Column(pad) {
                            Field(readSig(sig), { writeSig(sig, it) }, s.signatureFor, singleLine = false, minLines = 4)
                            Spacer(Modifier.height(14.dp))
                            Btn(s.save, {
                                val cur = readSel(sel)
                                if (cur != null) {
                                    val updated = cur.copy(signature = readSig(sig))
                                    writeSel(sel, updated)
                                    identityEditorPersist(ctx, onAccountsChanged, account, account.identities.map { if (it == cur) updated else it })
                                    Toast.makeText(ctx, s.savedOk, Toast.LENGTH_SHORT).show()
                                }
                            }, enabled = readSel(sel) != null, modifier = Modifier.fillMaxWidth())
                        }
                    }
                    SettingsPage.AUTOREPLY -> Column(pad) {
                        SwitchRow(s.autoReplyOn, s.autoReplyNote, st.autoReply.enabled) { set(st.copy(autoReply = st.autoReply.copy(enabled = it))) }
                        Spacer(Modifier.height(10.dp))
                        Field(readSubj(subj), { writeSubj(subj, it) }, s.autoReplySubject)
                        Spacer(Modifier.height(10.dp))
                        Field(readBodyText(bodyText), { writeBodyText(bodyText, it) }, s.autoReplyBody, singleLine = false, minLines = 4)
                        Spacer(Modifier.height(14.dp))
                        Btn(s.save, {
                            set(st.copy(autoReply = st.autoReply.copy(subject = readSubj(subj).trim(), body = readBodyText(bodyText).trim())))
                            Toast.makeText(ctx, s.savedOk, Toast.LENGTH_SHORT).show()
                        }, modifier = Modifier.fillMaxWidth())
                    }
                    SettingsPage.SPAM -> Column(pad) {
                        Txt(s.blockedNote, 13, pal.sub)
                        Spacer(Modifier.height(10.dp))
                        Field(readNewSender(newSender), { writeNewSender(newSender, it) }, s.emailAddress, keyboard = KeyboardType.Email)
                        Spacer(Modifier.height(10.dp))
                        Btn(s.blockSender, {
                            val who = readNewSender(newSender).trim()
                            // An address already on the list, in any case, is not added twice.
                            if (st.blockedSenders.none { it.equals(who, ignoreCase = true) }) set(st.copy(blockedSenders = st.blockedSenders + who))
                            writeNewSender(newSender, "")
                        }, enabled = readNewSender(newSender).contains("@"), modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(16.dp))
                        Txt(s.blockedList, 14, pal.text, FontWeight.Medium)
                        st.blockedSenders.forEach { b ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Txt(b, 14, pal.text, maxLines = 1, modifier = Modifier.weight(1f))
                                Btn(s.unblock, { set(st.copy(blockedSenders = st.blockedSenders - b)) }, primary = false)
                            }
                            Divider()
                        }
                    }
                    SettingsPage.SYNC -> {
                        Txt(s.syncEvery, 14, pal.text, FontWeight.Medium, modifier = pad)
                        // 0 is manual sync only; scheduleSync reads the saved value, so it runs after the save.
                        listOf(15, 30, 60, 0).forEach { m ->
                            Choice(if (m == 0) s.manualOnly else "${faDigits(m, s.lang)} ${s.minutes}", st.syncMinutes == m) {
                                set(st.copy(syncMinutes = m)); scheduleSync(ctx)
                            }
                        }
                        Column(pad) {
                            SwitchRow(s.pushOn, s.pushNote, st.pushEnabled) { set(st.copy(pushEnabled = it)); restartPush(ctx) }
                            SwitchRow(s.notificationsOn, checked = st.notifications, onChange = { set(st.copy(notifications = it)) })
                        }
                    }
                    SettingsPage.APPEARANCE -> {
                        Txt(s.theme, 14, pal.text, FontWeight.Medium, modifier = pad)
                        listOf(s.themeSystem, s.themeLight, s.themeDark).forEachIndexed { i, label ->
                            Choice(label, st.themeMode == i) { set(st.copy(themeMode = i)) }
                        }
                        Spacer(Modifier.height(12.dp))
                        Txt(s.language, 14, pal.text, FontWeight.Medium, modifier = pad)
                        listOf("fa" to s.langFa, "en" to s.langEn).forEach { (code, label) ->
                            Choice(label, st.lang == code) { set(st.copy(lang = code)) }
                        }
                    }
                    SettingsPage.STORAGE -> Column(pad) {
                        LaunchedEffect(account.id) { writeQuota(quota, withContext(Dispatchers.IO) { QuotaLoader(account, ctx).load() }) }
                        LaunchedEffect(Unit) { writeCacheSize(cacheSize, withContext(Dispatchers.IO) { CacheSizeLoader(ctx).load() }) }
                        Txt(s.quota, 14, pal.text, FontWeight.Medium)
                        Spacer(Modifier.height(6.dp))
                        // QuotaInfo is in KB; "—" while loading or when the server reports no quota.
                        val q = readQuota(quota)
                        Txt(q?.let { "${formatBytes(it.usedKb * 1024)} / ${formatBytes(it.limitKb * 1024)}" } ?: "—", 14, pal.sub)
                        if (q != null) {
                            Spacer(Modifier.height(6.dp))
                            Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(pal.surface2)) {
                                Box(Modifier.fillMaxWidth((q.usedKb.toFloat() / q.limitKb).coerceIn(0f, 1f)).height(6.dp).background(pal.accent))
                            }
                        }
                        Spacer(Modifier.height(18.dp))
                        Txt(s.cacheSize, 14, pal.text, FontWeight.Medium)
                        Spacer(Modifier.height(6.dp))
                        Txt(formatBytes(readCacheSize(cacheSize)), 14, pal.sub)
                        Spacer(Modifier.height(12.dp))
                        Btn(s.clearCache, { scope.launch { clearCacheAndNotify(ctx, s, cacheSize) } }, primary = false, modifier = Modifier.fillMaxWidth())
                    }
                    SettingsPage.SECURITY -> Column(pad) {
                        SwitchRow(s.appLock, s.appLockNote, st.appLockEnabled) { set(st.copy(appLockEnabled = it)) }
                        Spacer(Modifier.height(10.dp))
                        Field(readPin(pin), { writePin(pin, it.filter { c -> c.isDigit() }) }, s.setPin, keyboard = KeyboardType.NumberPassword, password = true)
                        Spacer(Modifier.height(10.dp))
                        // Only the hash is stored; the PIN screen compares pinHash of what is typed.
                        Btn(s.setPin, {
                            set(st.copy(appLockPinHash = pinHash(readPin(pin))))
                            writePin(pin, "")
                            Toast.makeText(ctx, s.pinSet, Toast.LENGTH_SHORT).show()
                        }, enabled = readPin(pin).isNotEmpty(), modifier = Modifier.fillMaxWidth())
                    }
                    SettingsPage.ABOUT -> Column(pad.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Spacer(Modifier.height(12.dp))
                        DmailLogo(72.dp)
                        Spacer(Modifier.height(8.dp))
                        Txt(s.wordmark, 22, pal.text, FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        Txt(s.aboutText, 14, pal.sub, align = TextAlign.Center)
                        Spacer(Modifier.height(12.dp))
                        val version = remember { runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull().orEmpty() }
                        Txt("${s.version} $version", 13, pal.faint)
                    }
                }
            }
        }
    }

    // Confirmations: sign-out of a listed account or of this one, and removal of this one.
    // Signing out of the active account ends on the sign-in screen.
    readSignOutFor(signOutFor)?.let { a ->
        ConfirmDialog(s.signOutConfirm, s.signOutThisAccount, { writeSignOutFor(signOutFor, null) }) {
            writeSignOutFor(signOutFor, null)
            onRemoveAccount(a)
            if (a.id == account.id) onLogout()
        }
    }
    if (confirmSignOut.value) {
        ConfirmDialog(s.signOutConfirm, s.signOutThisAccount, { confirmSignOut.value = false }) {
            confirmSignOut.value = false
            onRemoveAccount(account)
            onLogout()
        }
    }
    if (readConfirmRemove(confirmRemove)) {
        ConfirmDialog(s.removeAccountConfirm, s.removeAccount, { writeConfirmRemove(confirmRemove, false) }) {
            writeConfirmRemove(confirmRemove, false)
            onRemoveAccount(account)
        }
    }
}

/** One option of a single-choice list: the label, with a check mark while it is the chosen one. */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    val pal = LocalPal.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Txt(label, 15, if (selected) pal.accent else pal.text, maxLines = 1, modifier = Modifier.weight(1f))
        if (selected) IcoCheck(pal.accent, 20.dp)
    }
}

/** A question with Cancel and a danger-coloured confirm button. */
@Composable
private fun ConfirmDialog(text: String, confirm: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val pal = LocalPal.current
    val s = LocalStrings.current
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(20.dp)) {
            Txt(text, 15, pal.text)
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth()) {
                Btn(s.cancel, onDismiss, primary = false, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(pal.danger).clickable(onClick = onConfirm)
                        .padding(horizontal = 12.dp, vertical = 13.dp),
                    contentAlignment = Alignment.Center,
                ) { Txt(confirm, 14, Color.White, FontWeight.Medium, TextAlign.Center) }
            }
        }
    }
}

/*
 * Draws a row of equal-width chips, one per SecType value, tinting the one equal to current and
 * passing any tapped value to set; the caller owns the selection, so a chip only changes look once
 * it passes a new current back.
 */
// ===================== Repeated elements =====================

@Composable
fun SecPicker(current: SecType, set: (SecType) -> Unit) {
    val pal = LocalPal.current
    val s = LocalStrings.current
    Row(Modifier.fillMaxWidth()) {
        // Chips follow the order of SecType.values(), and weight(1f) splits the row width equally
        // among them.
        SecType.values().forEach { t ->
            val sel = t == current
            // The outer padding sits outside the clip and background, leaving gaps between chips;
            // the vertical padding comes after clickable, so the whole tinted area responds to
            // taps.
            Box(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 3.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) pal.accentSoft else pal.surface2)
                    .clickable { set(t) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Txt(
                    when (t) {
                        SecType.SSL -> s.secSsl
                        SecType.STARTTLS -> s.secStarttls
                        SecType.NONE -> s.secNone
                    },
                    12, if (sel) pal.accent else pal.sub, FontWeight.Medium
                )
            }
        }
    }
}

/*
 * Shows an account's identities as rows with edit and delete controls, plus a dialog for editing
 * an existing identity or adding a new one. The nullable `editing` state drives the dialog:
 * setting it opens the dialog and clearing it closes it. The text buffers are loaded whenever it
 * is set. Save and delete both build a new identity list and pass it, with `onChanged`, to
 * `identityEditorPersist`.
 */
/** Lists the account's identities and edits or adds one in a dialog. */
@Composable
fun IdentityEditor(account: Account, onChanged: () -> Unit) {
    val pal = LocalPal.current
    val s = LocalStrings.current
    val ctx = LocalContext.current
    // Holds the identity being edited, or a blank `Identity("", "")` when adding one. The dialog
    // is shown only while this is non-null.
    val editingState = remember { mutableStateOf<Identity?>(null) }
    var editing by editingState
    // The dialog edits these buffers rather than the identity itself, so cancelling leaves the
    // account's list untouched.
    val eNameState = remember { mutableStateOf("") }
    val eEmailState = remember { mutableStateOf("") }
    val eSigState = remember { mutableStateOf("") }
    var eName by eNameState
    var eEmail by eEmailState
    var eSig by eSigState
    Column(Modifier.padding(vertical = 6.dp)) {
        account.identities.forEach { id ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                AvatarCircle(id.name.ifBlank { id.email }, size = 38)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Txt(id.name, 14, pal.text, FontWeight.Medium, maxLines = 1)
                    Txt(id.email, 12, pal.sub, maxLines = 1)
                    if (id.signature.isNotBlank()) Txt(id.signature, 11, pal.faint, maxLines = 1)
                }
                // Copies the row's values into the buffers before opening, so the dialog starts
                // from the current name, email and signature.
                Btn("✎", { editing = id; eName = id.name; eEmail = id.email; eSig = id.signature }, primary = false)
                // Delete is offered only while more than one identity exists, so this control can
                // never empty the list.
                if (account.identities.size > 1) {
                    Spacer(Modifier.width(6.dp))
                    // List `minus` drops the first element equal to `id` and persists the
                    // shortened list right away, with no confirmation.
                    Box(Modifier.clickable { identityEditorPersist(ctx, onChanged, account, account.identities - id) }.padding(6.dp)) {
                        IcoTrash(pal.danger, 19.dp)
                    }
                }
            }
            Divider()
        }
        // Resets the buffers so leftover values from an earlier edit do not show up in the add
        // dialog.
        NavRow(s.addIdentity, icon = { IcoPlus(pal.sub, 21.dp) }, onClick = { editing = Identity("", ""); eName = ""; eEmail = ""; eSig = "" })
    }

    editing?.let {
        // Dismissing by back press or an outside tap only clears `editing`, which discards the
        // buffers like Cancel does.
        Dialog(onDismissRequest = IdentityEditorDismiss(editingState)) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(20.dp)) {
                Txt(s.secIdentities, 16, pal.text, FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Field(eName, IdentityEditorNameSetter(eNameState), s.identityName)
                Spacer(Modifier.height(10.dp))
                Field(eEmail, IdentityEditorEmailSetter(eEmailState), s.identityEmail, keyboard = KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                Field(eSig, IdentityEditorSignatureSetter(eSigState), s.secSignature, singleLine = false, minLines = 3)
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Btn(s.cancel, IdentityEditorDismiss(editingState), primary = false, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    // Enabled only while the email contains "@". Name and signature may be blank.
                    // Saving replaces the edited identity or appends a new one, then closes the
                    // dialog (IdentityEditorSave).
                    Btn(s.save, IdentityEditorSave(account, eNameState, eEmailState, eSigState, editingState, ctx, onChanged),
                        enabled = eEmail.contains("@"), modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/*
 * Paired helpers read and write the Compose state holders for the identity being edited and its
 * name, email and signature fields. A persist step writes an account's edited identity list back
 * to storage, then notifies the caller.
 */
internal fun identityEditorEditingValue(editing: MutableState<Identity?>): Identity? {
    return editing.value
}

internal fun identityEditorSetEditingValue(editing: MutableState<Identity?>, value: Identity?) {
    editing.value = value
}

internal fun identityEditorNameValue(eName: MutableState<String>): String {
    return eName.value
}

internal fun identityEditorSetNameValue(eName: MutableState<String>, value: String) {
    eName.value = value
}

internal fun identityEditorEmailValue(eEmail: MutableState<String>): String {
    return eEmail.value
}

internal fun identityEditorSetEmailValue(eEmail: MutableState<String>, value: String) {
    eEmail.value = value
}

internal fun identityEditorSignatureValue(eSig: MutableState<String>): String {
    return eSig.value
}

internal fun identityEditorSetSignatureValue(eSig: MutableState<String>, value: String) {
    eSig.value = value
}

// Replaces the identities of the matching stored account and saves all accounts.
internal fun identityEditorPersist(ctx: Context, onChanged: () -> Unit, account: Account, ids: List<Identity>) {
    // Only the account with a matching id gets the new identities; if none matches, the accounts
    // are saved unchanged.
    val all = Store.loadAccounts(ctx).map { if (it.id == account.id) it.copy(identities = ids) else it }
    Store.saveAccounts(ctx, all, emptyMap())
    // The callback runs only after the save call returns.
    onChanged()
}
