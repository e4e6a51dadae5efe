/*
 * Renders a full-screen mail composer that starts from a ComposeInit and an Account and keeps
 * every field in remembered Compose state. That state becomes an OutMessage only when the user
 * sends or saves. Attachments are read from picked document URIs on the IO dispatcher and added to
 * a shared state list, which both the attachment rows and buildOut read. Sending and draft saving
 * run MailEngine calls off the main thread and then call onDone; a failed send is kept as a draft.
 * The top bar is ComposeTopBar. Back presses and its back button share one exit path that
 * saves a non-empty draft at most once, and a chooser dialog swaps the From identity.
 */
package com.peltalio.app

import android.content.Context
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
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
    val identity = remember { mutableStateOf(account.identities.firstOrNull { it.email.equals(init.identityEmail, true) } ?: account.primaryIdentity) }
    val fromOpen = remember { mutableStateOf(false) }
    val to = remember { mutableStateOf(init.to) }
    val cc = remember { mutableStateOf(init.cc) }
    val bcc = remember { mutableStateOf(init.bcc) }
    // The Cc and Bcc rows start expanded only when the prefill already has a non-blank value in
    // either. Otherwise the To row offers a link that opens them.
    val showCc = remember { mutableStateOf(init.cc.isNotBlank() || init.bcc.isNotBlank()) }
    val subject = remember { mutableStateOf(init.subject) }
    val body = remember {
        mutableStateOf(run {
            // Append the From identity's signature to the prefilled body unless it is already there.
            val sig = identity.value.signature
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
    val sending = remember { mutableStateOf(false) }
    // Set before the save coroutine starts, so a second back press or close tap during saving just
    // calls onDone instead of saving a duplicate draft.
    val savedOnce = remember { mutableStateOf(false) }

    // The picker result is handed to a coroutine so the reads run under addAttachments' IO
    // context. An empty list, as when the picker is cancelled, adds nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch { addAttachments(uris, attachments, ctx) }
    }

    // Intercepts system back so that leaving that way takes the same draft-saving route as the
    // top bar's back button.
    BackHandler(onBack = SaveDraftAction(onDone, scope, attachments, to, subject, body, savedOnce, ctx, L, account, pw, init, identity, cc, bcc))

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        EnterAnim {
            Column(Modifier.fillMaxSize().background(pal.bg).imePadding()) {
            ComposeTopBar(pal, L, onDone, scope, attachments, to, subject, body, savedOnce, ctx, account, pw, init, identity, cc, bcc, pick, sending)()
            Divider()

            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 10.dp,
                         bottom = 10.dp + navBarBottom())) {
                // From selector
                Row(Modifier.fillMaxWidth().clickable(enabled = account.identities.size > 1, onClick = SetFromOpenTrue(fromOpen)).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Txt("${L.from}:", 13, pal.sub, modifier = Modifier.width(52.dp))
                    Txt("${identity.value.name} <${identity.value.email}>", 14, pal.text, modifier = Modifier.weight(1f), maxLines = 1)
                    if (account.identities.size > 1) Txt("▾", 15, pal.sub)
                }
                Divider()
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Txt("${L.to}:", 13, pal.sub, modifier = Modifier.width(52.dp))
                    // Address fields use left-to-right text direction regardless of the
                    // surrounding layout direction.
                    BasicTextField(to.value, SetToText(to), modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                        singleLine = true, textStyle = TextStyle(color = pal.text, fontSize = 15.sp, fontFamily = vazir, textDirection = TextDirection.Ltr),
                        cursorBrush = SolidColor(pal.accent))
                    if (!showCc.value) {
                        Txt("${L.cc}/${L.bcc}", 12, pal.accent, weight = FontWeight.Medium,
                            modifier = Modifier.clickable(onClick = ShowCcOn(showCc)).padding(6.dp))
                    }
                }
                Divider()
                if (showCc.value) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Txt("${L.cc}:", 13, pal.sub, modifier = Modifier.width(52.dp))
                        BasicTextField(cc.value, SetCcText(cc), modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                            singleLine = true, textStyle = TextStyle(color = pal.text, fontSize = 15.sp, fontFamily = vazir, textDirection = TextDirection.Ltr),
                            cursorBrush = SolidColor(pal.accent))
                    }
                    Divider()
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Txt("${L.bcc}:", 13, pal.sub, modifier = Modifier.width(52.dp))
                        BasicTextField(bcc.value, SetBccText(bcc), modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                            singleLine = true, textStyle = TextStyle(color = pal.text, fontSize = 15.sp, fontFamily = vazir, textDirection = TextDirection.Ltr),
                            cursorBrush = SolidColor(pal.accent))
                    }
                    Divider()
                }
                BasicTextField(subject.value, SetSubjectText(subject), modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    singleLine = true, textStyle = TextStyle(color = pal.text, fontFamily = vazir, fontSize = 15.5.sp, fontWeight = FontWeight.Medium),
                    cursorBrush = SolidColor(pal.accent),
                    decorationBox = { inner -> Box { SubjectPlaceholder(L, pal, subject)(inner) } })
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
                            Box(Modifier.clickable(onClick = RemoveAttachment(attachments, a)).padding(3.dp)) { IcoClose(pal.sub, 16.dp) }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                // The body has a fixed height of 340dp, and the outer column scrolls instead of
                // the field growing.
                BasicTextField(body.value, SetBodyText(body), modifier = Modifier.fillMaxWidth().height(340.dp),
                    textStyle = TextStyle(color = pal.text, fontFamily = vazir, fontSize = 15.sp, lineHeight = 23.sp),
                    cursorBrush = SolidColor(pal.accent),
                    decorationBox = { inner -> Box { BodyPlaceholder(L, pal, body)(inner) } })
                // Shown only while a send is in flight. It disappears after a failure because
                // sending is reset.
                if (sending.value) Txt(L.sending, 13, pal.sub)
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
            messageContext = "گیرنده: ${to.value}\nموضوع: ${subject.value}\nمتن فعلی ایمیل:\n${body.value}",
            onReply = { text ->
                val sig = identity.value.signature
                body.value = if (body.value.isBlank()) text
                else if (sig.isNotBlank() && body.value.trim() == "-- \n$sig".trim()) "$text\n\n-- \n$sig"
                else body.value.trimEnd() + "\n\n" + text
            },
            active = true,
            mailboxEmail = yoozAcc?.email,
            mailboxPassword = yoozAcc?.let { Store.passwordOf(ctx, it.id) },
        )
    }

    // The identity dialog shows only while fromOpen is true. Dismissing it leaves the identity
    // unchanged.
    if (fromOpen.value) {
        Dialog(onDismissRequest = { fromOpen.value = false }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(vertical = 10.dp)) {
                account.identities.forEach { idn ->
                    val subtitle = "${idn.name} <${idn.email}>"
                    // The click callback is remembered per identity, so NavRow gets the same
                    // instance across recompositions. Choosing an identity sets it and closes the
                    // dialog.
                    val selectIdentity = remember(idn) { UseIdentityAndClose(idn, identity, fromOpen) }
                    NavRow(subtitle, icon = { IcoPerson(pal.accent, 17.dp) }, onClick = selectIdentity)
                }
            }
        }
    }
}

// Builds the outgoing message from the current form state.
internal fun buildOut(
    attachments: SnapshotStateList<OutAttachment>, init: ComposeInit, identity: MutableState<Identity>,
    to: MutableState<String>, cc: MutableState<String>, bcc: MutableState<String>,
    subject: MutableState<String>, body: MutableState<String>,
): OutMessage {
    // The address fields are parsed at call time, so the message reflects whatever they hold
    // at the moment of send or save. The attachment list is copied with toList, so later
    // removals don't touch a built message.
    return OutMessage(
        identity = identity.value,
        to = MailEngine.parseAddressList(to.value),
        cc = MailEngine.parseAddressList(cc.value),
        bcc = MailEngine.parseAddressList(bcc.value),
        subject = subject.value,
        body = body.value,
        attachments = attachments.toList(),
        inReplyTo = init.inReplyTo,
        references = init.references,
    )
}

internal fun saveDraftAndExit(
    onDone: () -> Unit, scope: CoroutineScope, attachments: SnapshotStateList<OutAttachment>,
    to: MutableState<String>, subject: MutableState<String>, body: MutableState<String>,
    savedOnce: MutableState<Boolean>, ctx: Context, L: Strings, account: Account, pw: String,
    init: ComposeInit, identity: MutableState<Identity>, cc: MutableState<String>, bcc: MutableState<String>,
) {
    // Cc and Bcc alone don't count as content, so a form with only those filled exits without
    // saving.
    val hasContent = to.value.isNotBlank() || subject.value.isNotBlank() || body.value.isNotBlank() || attachments.isNotEmpty()
    if (!hasContent || savedOnce.value) { onDone(); return }
    savedOnce.value = true
    scope.launch {
        // Any exception from saveDraft becomes false in trySaveDraft, so no toast shows but the
        // screen still closes. A draft opened from Drafts is replaced by the new copy.
        val ok = withContext(Dispatchers.IO) {
            trySaveDraft(account, pw, init, attachments, identity, to, cc, bcc, subject, body)
        }
        if (ok) Toast.makeText(ctx, L.draftSaved, Toast.LENGTH_SHORT).show()
        // onDone runs after the save attempt whether it succeeded or not, so a failed draft is
        // never retried from this screen.
        onDone()
    }
}
