/*
 * Renders a full-screen mail composer that starts from a ComposeInit and an Account and keeps
 * every field in remembered Compose state. That state becomes an OutMessage only when the user
 * sends or saves. Attachments are read from picked document URIs on the IO dispatcher and added to
 * a shared state list, which both the attachment rows and buildOut read. Sending and draft saving
 * run MailEngine calls off the main thread and then call onDone, except that a failed send stays
 * on screen. Back presses and the close button share one exit path that saves a non-empty draft at
 * most once, and a chooser dialog swaps the From identity.
 */
package com.peltalio.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------- Compose ----------
@Composable
fun ComposeScreen(init: ComposeInit, account: Account, onDone: () -> Unit) {
    val pal = LocalPal.current
    val L = LocalStrings.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stored password is looked up once per account id and reused for both sending and draft
    // saving, so recompositions don't repeat the lookup.
    val pw = remember(account.id) { Store.passwordOf(ctx, account.id) }
    // Picks the identity whose email matches init.identityEmail, ignoring case. With no match it
    // falls back to primaryIdentity. It is seeded only on first composition.
    var identity by remember { mutableStateOf(account.identities.firstOrNull { it.email.equals(init.identityEmail, true) } ?: account.primaryIdentity) }
    var fromOpen by remember { mutableStateOf(false) }
    var to by remember { mutableStateOf(init.to) }
    var cc by remember { mutableStateOf(init.cc) }
    var bcc by remember { mutableStateOf(init.bcc) }
    // The Cc and Bcc rows start expanded only when the prefill already has a non-blank value in
    // either. Otherwise the To row offers a link that opens them.
    var showCc by remember { mutableStateOf(init.cc.isNotBlank() || init.bcc.isNotBlank()) }
    var subject by remember { mutableStateOf(init.subject) }
    var body by remember {
        mutableStateOf(run {
            // Append the From identity's signature to the prefilled body unless it is already there.
            val sig = identity.signature
            var base = init.body
            if (sig.isNotBlank() && !base.contains(sig)) {
                // Example: with body "Hi" and signature "Bob", the result is "Hi\n\n-- \nBob".
                // With a blank body no extra newline is added, giving "\n-- \nBob". The signature
                // comes from the initial identity only, so changing From later doesn't rewrite the
                // body.
                base = base + (if (base.isBlank()) "" else "\n") + "\n-- \n" + sig
            }
            base
        })
    }
    val attachments = remember { mutableStateListOf<OutAttachment>() }
    var sending by remember { mutableStateOf(false) }
    // Set before the save coroutine starts, so a second back press or close tap during saving just
    // calls onDone instead of saving a duplicate draft.
    var savedOnce by remember { mutableStateOf(false) }

    // Each URI is handled on its own inside runCatching, so one unreadable document is skipped
    // without stopping the rest. The name falls back to "attachment" when the display-name query
    // gives nothing, and the type falls back to application/octet-stream. The whole file is read
    // into memory.
    suspend fun addUris(uris: List<Uri>) {
        val cr = ctx.contentResolver
        withContext(Dispatchers.IO) {
            uris.forEach { uri ->
                runCatching {
                    val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "attachment"
                    val mime = cr.getType(uri) ?: "application/octet-stream"
                    // A null stream returns only from this URI's forEach lambda, so nothing is
                    // added for it and the loop moves on to the next URI.
                    val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@forEach
                    attachments.add(OutAttachment(name, mime, bytes))
                }
            }
        }
    }
    // The picker result is handed to a coroutine so the reads run under addUris' IO context. An
    // empty list, as when the picker is cancelled, adds nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch { addUris(uris) }
    }

    // Builds the outgoing message from the current form state.
    fun buildOut(): OutMessage {
        // The address fields are parsed at call time, so the message reflects whatever they hold
        // at the moment of send or save. The attachment list is copied with toList, so later
        // removals don't touch a built message.
        return OutMessage(
            identity = identity,
            to = MailEngine.parseAddressList(to),
            cc = MailEngine.parseAddressList(cc),
            bcc = MailEngine.parseAddressList(bcc),
            subject = subject,
            body = body,
            attachments = attachments.toList(),
            replyToId = init.inReplyTo,
            references = init.references,
        )
    }

    fun saveDraftAndExit() {
        // Cc and Bcc alone don't count as content, so a form with only those filled exits without
        // saving.
        val hasContent = to.isNotBlank() || subject.isNotBlank() || body.isNotBlank() || attachments.isNotEmpty()
        if (!hasContent || savedOnce) { onDone(); return }
        savedOnce = true
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // Without a folder whose role is DRAFTS the block yields false, so no toast
                    // shows but the screen still closes. Any exception from folders or saveDraft
                    // also becomes false through getOrDefault.
                    val folder = Store.folders(account).firstOrNull { it.role == FolderRole.DRAFTS } ?: return@runCatching false
                    MailEngine.saveDraft(account, pw, buildOut(), folder.path)
                    true
                }.getOrDefault(false)
            }
            if (ok) Toast.makeText(ctx, L.draftSaved, Toast.LENGTH_SHORT).show()
            // onDone runs after the save attempt whether it succeeded or not, so a failed draft is
            // never retried from this screen.
            onDone()
        }
    }
    // Intercepts system back so that leaving that way takes the same draft-saving route as the
    // close button.
    BackHandler { saveDraftAndExit() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        EnterAnim {
            Column(Modifier.fillMaxSize().background(pal.bg).imePadding()) {
            // The action bar always lays out left-to-right, whatever the app's layout direction.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { saveDraftAndExit() }) { IcoClose(pal.text, 22.dp) }
                    Spacer(Modifier.weight(1f))
                    // Opens the document picker for any MIME type, with multiple selection.
                    IconButton(onClick = { scope.launch { pick.launch(arrayOf("*/*")) } }) { IcoAttach(pal.text, 21.dp) }
                    // Disabled while sending, so repeated taps can't start a second send before
                    // the first ends.
                    IconButton(enabled = !sending, onClick = {
                        val to2 = MailEngine.parseAddressList(to)
                        if (to2.isEmpty()) { Toast.makeText(ctx, L.fillRequired.split("،").first().ifBlank { "To" }, Toast.LENGTH_SHORT).show(); return@IconButton }
                        sending = true
                        val out = buildOut()
                        scope.launch {
                            // On success onDone closes the screen and sending stays true. Only a
                            // failure resets it, which re-enables the button and shows
                            // MailEngine.userFriendly's text for the exception.
                            runCatching {
                                withContext(Dispatchers.IO) { MailEngine.sendMail(account, pw, out) }
                                Toast.makeText(ctx, L.send, Toast.LENGTH_SHORT).show()
                                onDone()
                            }.onFailure {
                                sending = false
                                Toast.makeText(ctx, MailEngine.userFriendly(it), Toast.LENGTH_LONG).show()
                            }
                        }
                    }) { Txt(L.send, 14, if (sending) pal.faint else pal.accent, weight = FontWeight.Bold) }
                }
            }
            Divider()

            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 10.dp,
                         bottom = 10.dp + navBarBottom())) {
                // From selector
                Row(Modifier.fillMaxWidth().clickable(enabled = account.identities.size > 1) { fromOpen = true }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Txt("${L.from}:", 13, pal.sub, modifier = Modifier.width(52.dp))
                    Txt("${identity.name} <${identity.email}>", 14, pal.text, modifier = Modifier.weight(1f), maxLines = 1)
                    if (account.identities.size > 1) Txt("▾", 15, pal.sub)
                }
                Divider()
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Txt("${L.to}:", 13, pal.sub, modifier = Modifier.width(52.dp))
                    // Address fields use left-to-right text direction regardless of the
                    // surrounding layout direction.
                    BasicTextField(to, { to = it }, modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                        singleLine = true, textStyle = TextStyle(color = pal.text, fontSize = 15.sp, fontFamily = vazir, textDirection = TextDirection.Ltr),
                        cursorBrush = SolidColor(pal.accent))
                    if (!showCc) {
                        Txt("${L.cc}/${L.bcc}", 12, pal.accent, weight = FontWeight.Medium,
                            modifier = Modifier.clickable { showCc = true }.padding(6.dp))
                    }
                }
                Divider()
                if (showCc) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Txt("${L.cc}:", 13, pal.sub, modifier = Modifier.width(52.dp))
                        BasicTextField(cc, { cc = it }, modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                            singleLine = true, textStyle = TextStyle(color = pal.text, fontSize = 15.sp, fontFamily = vazir, textDirection = TextDirection.Ltr),
                            cursorBrush = SolidColor(pal.accent))
                    }
                    Divider()
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Txt("${L.bcc}:", 13, pal.sub, modifier = Modifier.width(52.dp))
                        BasicTextField(bcc, { bcc = it }, modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                            singleLine = true, textStyle = TextStyle(color = pal.text, fontSize = 15.sp, fontFamily = vazir, textDirection = TextDirection.Ltr),
                            cursorBrush = SolidColor(pal.accent))
                    }
                    Divider()
                }
                BasicTextField(subject, { subject = it }, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    singleLine = true, textStyle = TextStyle(color = pal.text, fontFamily = vazir, fontSize = 15.5.sp, fontWeight = FontWeight.Medium),
                    cursorBrush = SolidColor(pal.accent),
                    decorationBox = { inner -> Box { if (subject.isEmpty()) Txt(L.subject, 15, pal.faint); inner() } })
                Divider()

                if (attachments.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // Each row shows the name and the size from formatBytes. Its close box removes
                    // that entry from the shared list, which also drops it from the next buildOut.
                    attachments.toList().forEach { a ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp))
                            .background(pal.surface2).padding(horizontal = 11.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            IcoAttach(pal.accent, 17.dp); Spacer(Modifier.width(8.dp))
                            Txt("${a.name} • ${formatBytes(a.bytes.size)}", 12, pal.text, maxLines = 1, modifier = Modifier.weight(1f))
                            Box(Modifier.clickable { attachments.remove(a) }.padding(3.dp)) { IcoClose(pal.sub, 16.dp) }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                // The body has a fixed height of 340dp, and the outer column scrolls instead of
                // the field growing.
                BasicTextField(body, { body = it }, modifier = Modifier.fillMaxWidth().height(340.dp),
                    textStyle = TextStyle(color = pal.text, fontFamily = vazir, fontSize = 15.sp, lineHeight = 23.sp),
                    cursorBrush = SolidColor(pal.accent),
                    decorationBox = { inner -> Box { if (body.isEmpty()) Txt(L.body, 15, pal.faint); inner() } })
                // Shown only while a send is in flight. It disappears after a failure because
                // sending is reset.
                if (sending) Txt(L.sending, 13, pal.sub)
                Spacer(Modifier.height(30.dp))
            }
        }
        }
        // Yooz assistant: signs in with an account on the service's domain (this account, or else
        // the first saved one) and adds the text it returns to the body.
        val yoozAcc = remember(account.id) {
            // Remembered per account id, so the saved accounts are searched once rather than on
            // every recomposition. When nothing matches, the overlay gets null credentials.
            account.takeIf { it.email.endsWith("@service.example", true) }
                ?: Store.loadAccounts(ctx).firstOrNull { it.email.endsWith("@service.example", true) }
        }
        YoozOverlay(
            draft = "گیرنده: $to\nموضوع: $subject\nمتن فعلی ایمیل:\n$body",
            onApply = { text ->
                val sig = identity.signature
                body = if (body.isBlank()) text
                else if (sig.isNotBlank() && body.trim() == "-- \n$sig".trim()) "$text\n\n-- \n$sig"
                else body.trimEnd() + "\n\n" + text
            },
            active = true,
            yoozEmail = yoozAcc?.email,
            yoozPassword = yoozAcc?.let { Store.passwordOf(ctx, it.id) },
        )
    }

    // The identity dialog shows only while fromOpen is true. Dismissing it leaves the identity
    // unchanged.
    if (fromOpen) {
        Dialog(onDismissRequest = { fromOpen = false }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(vertical = 10.dp)) {
                account.identities.forEach { idn ->
                    val subtitle = "${idn.name} <${idn.email}>"
                    // The click lambda is remembered per identity, so NavRow gets the same
                    // instance across recompositions. Choosing an identity sets it and closes the
                    // dialog.
                    val selectIdentity = remember(idn) {
                        {
                            identity = idn
                            fromOpen = false
                        }
                    }
                    NavRow(subtitle, icon = { IcoPerson(pal.accent, 17.dp) }, onClick = selectIdentity)
                }
            }
        }
    }
}
