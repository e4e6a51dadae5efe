/*
 * Paired helpers read and write the Compose state holders for the identity being edited and its
 * name, email and signature fields. A persist step writes an account's edited identity list back
 * to storage, then notifies the caller.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.MutableState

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
