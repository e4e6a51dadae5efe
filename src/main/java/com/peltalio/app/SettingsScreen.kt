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
