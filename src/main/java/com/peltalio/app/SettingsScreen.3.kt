/*
 * Shows an account's identities as rows with edit and delete controls, plus a dialog for editing
 * an existing identity or adding a new one. The nullable `editing` state drives the dialog:
 * setting it opens the dialog and clearing it closes it. The text buffers are loaded whenever it
 * is set. Save and delete both build a new identity list and pass it, with `onChanged`, to
 * `persist`.
 */
package com.peltalio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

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
