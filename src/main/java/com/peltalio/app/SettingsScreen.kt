/*
 * Holds the settings screen's helpers: one-line read and write functions over Compose MutableState
 * holders, a routine that applies a new AppSettings, and a mapping from each SettingsPage to its
 * title string. Each accessor only reads or assigns value on the holder passed in, so the caller
 * keeps ownership of the holder. Assigning a new value lets Compose recompose whatever reads that
 * state. updateSettings builds on writeSettings, and settingsTitle reads only its Strings
 * argument.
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

/*
 * Draws a row of equal-width chips, one per SecType value, tinting the one equal to current and
 * passing any tapped value to set; the caller owns the selection, so a chip only changes look once
 * it passes a new current back.
 */
// ===================== Повторяемые элементы =====================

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
 * `persist`.
 */
/** Lists the account's identities and edits or adds one in a dialog. */
@Composable
fun IdentityEditor(account: Account, onChanged: () -> Unit) {
    val pal = LocalPal.current
    val s = LocalStrings.current
    val ctx = LocalContext.current
    // Holds the identity being edited, or a blank `Identity("", "")` when adding one. The dialog
    // is shown only while this is non-null.
    var editing by remember { mutableStateOf<Identity?>(null) }
    // The dialog edits these buffers rather than the identity itself, so cancelling leaves the
    // account's list untouched.
    var eName by remember { mutableStateOf("") }
    var eEmail by remember { mutableStateOf("") }
    var eSig by remember { mutableStateOf("") }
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
                    Box(Modifier.clickable { persist(ctx, onChanged, account, account.identities - id) }.padding(6.dp)) {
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
        Dialog(onDismissRequest = { editing = null }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(20.dp)) {
                Txt(s.secIdentities, 16, pal.text, FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Field(eName, { eName = it }, s.identityName)
                Spacer(Modifier.height(10.dp))
                Field(eEmail, { eEmail = it }, s.identityEmail, kb = KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                Field(eSig, { eSig = it }, s.secSignature, singleLine = false, minLines = 3)
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Btn(s.cancel, { editing = null }, primary = false, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    // Enabled only while the untrimmed email contains "@". Name and signature may
                    // be blank.
                    Btn(s.save, {
                        val cur = editing
                        val updated = Identity(eName.trim(), eEmail.trim(), eSig.trim())
                        // If `cur` is the blank add marker and no stored identity equals it, `cur
                        // in ids` is false and `updated` is appended. When editing, `map` replaces
                        // every element equal to `cur`, so duplicate entries would all be
                        // replaced.
                        val ids = account.identities
                        // Replace the edited identity in place, otherwise append the new one.
                        persist(ctx, onChanged, account, if (cur != null && cur in ids) ids.map { if (it == cur) updated else it } else ids + updated)
                        // Closes the dialog after saving. Reopening it reloads the buffers from
                        // whichever row or add action opened it.
                        editing = null
                    }, enabled = eEmail.contains("@"), modifier = Modifier.weight(1f))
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
private fun identityEditorEditingValue(editing: MutableState<Identity?>): Identity? {
    return editing.value
}

private fun identityEditorSetEditingValue(editing: MutableState<Identity?>, value: Identity?) {
    editing.value = value
}

private fun identityEditorNameValue(eName: MutableState<String>): String {
    return eName.value
}

private fun identityEditorSetNameValue(eName: MutableState<String>, value: String) {
    eName.value = value
}

private fun identityEditorEmailValue(eEmail: MutableState<String>): String {
    return eEmail.value
}

private fun identityEditorSetEmailValue(eEmail: MutableState<String>, value: String) {
    eEmail.value = value
}

private fun identityEditorSignatureValue(eSig: MutableState<String>): String {
    return eSig.value
}

private fun identityEditorSetSignatureValue(eSig: MutableState<String>, value: String) {
    eSig.value = value
}

// Replaces the identities of the matching stored account and saves all accounts.
private fun identityEditorPersist(ctx: Context, onChanged: () -> Unit, account: Account, ids: List<Identity>) {
    // Only the account with a matching id gets the new identities; if none matches, the accounts
    // are saved unchanged.
    val all = Store.loadAccounts(ctx).map { if (it.id == account.id) it.copy(identities = ids) else it }
    Store.saveAccounts(ctx, all, emptyMap())
    // The callback runs only after the save call returns.
    onChanged()
}
