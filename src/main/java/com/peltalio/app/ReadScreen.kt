/*
 * The message reader. It shows the cached body at once (marking the message seen on the server and
 * in the cached list), or fetches, shows and caches the server's copy. The HTML part renders in
 * HtmlMailView, plain text through HtmlTextTask. Star, delete, move, report spam, attachments (open
 * or save to a chosen document), translation and reply / reply all / forward are each done by the
 * reader's function objects; reply and forward hand a prefilled ComposeInit to onReply.
 */
package com.peltalio.app

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import com.peltalio.app.core.AppLanguage
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------- Read ----------
@Composable
fun ReadScreen(
    account: Account,
    folder: FolderInfo,
    header: MsgHeader,
    folders: List<FolderInfo>,
    onBack: () -> Unit,
    onReply: (ComposeInit) -> Unit,
    onDone: () -> Unit,
) {
    val pal = LocalPal.current
    val L = LocalStrings.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The password is looked up once per account id and reused by every server call below; opening
    // another message of the same account does not look it up again.
    val pw = remember(account.id) { Store.passwordOf(ctx, account.id) }
    // Keyed on header.uid, so opening another message resets the body, the failure flag and the
    // star to that message; the star starts from the list's flagged value.
    val body = remember(header.uid) { mutableStateOf<MsgBody?>(null) }
    val failed = remember(header.uid) { mutableStateOf(false) }
    val starred = remember(header.uid) { mutableStateOf(header.flagged) }
    // These dialog and progress flags are not keyed, so they keep their value if a different
    // header arrives while the screen stays composed.
    val details = remember { mutableStateOf(false) }
    val moreOpen = remember { mutableStateOf(false) }
    val moveOpen = remember { mutableStateOf(false) }
    val translating = remember { mutableStateOf(false) }
    // Keyed on the uid, so a translation never carries over to another message.
    val translated = remember(header.uid) { mutableStateOf<String?>(null) }
    // Holds the partIndex of the attachment being fetched, or null when none is; it is the lock
    // that allows only one download at a time.
    val downloadingPart = remember { mutableStateOf<String?>(null) }
    // The fetched attachment and its local file; while non-null, the Open / Save to… dialog at the
    // end is shown.
    val downloaded = remember { mutableStateOf<Pair<AttachmentMeta, File>?>(null) }
    // Translation goes into the app's own language.
    val lang = AppLanguage(L.code, if (L.lang == Lang.FA) L.langFa else L.langEn, LocalRtl.current)

    // 1) cache, else 2) fresh; the cached copy is only marked read, a fresh one is also cached.
    LaunchedEffect(header.uid, folder.path) {
        // The effect restarts, cancelling the previous run, whenever the uid or the folder path
        // changes; disk and network work run on the IO dispatcher.
        val cached = withContext(Dispatchers.IO) { loadCachedBody(ctx, account, folder, header) }
        if (cached != null) {
            body.value = cached
            // The seen flag is set only after the cached body is on screen, so showing the message
            // never waits for the server.
            withContext(Dispatchers.IO) { markReadAndUpdateHeaders(account, pw, folder, header, ctx) }
        } else {
            // A null result sets failed, which replaces the loading text with the header's preview
            // instead of an endless spinner.
            val fresh = withContext(Dispatchers.IO) { fetchFreshBody(account, pw, folder, header) }
            if (fresh != null) {
                body.value = fresh
                // The fresh copy is shown first and cached afterwards, so a slow write does not
                // delay the display.
                withContext(Dispatchers.IO) { saveBodyAndUpdateHeaders(ctx, account, folder, fresh, header) }
            } else failed.value = true
        }
    }
    // A single snapshot of the body, used for the rest of this composition so every branch sees
    // the same value.
    val b = body.value
    // The readable text of the body: shown when there is no HTML part, quoted in replies.
    val plain = produceState<String?>(null, b) { value = b?.let { HtmlTextTask(it)() } }.value
    // Before the body arrives, the list's header is used; afterwards the header carried by the
    // body replaces it.
    val h = b?.header ?: header

    // Save to…: the system's create-document picker, then the downloaded file is copied into it.
    val saveDoc = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val d = downloaded.value
        // The file is taken and the state cleared before anything else, so the Open / Save dialog
        // closes even when the picker was cancelled (uri null) and nothing is saved.
        downloaded.value = null
        if (uri != null && d != null) scope.launch { ReadScreenSaveAction(ctx, L, uri, d).run() }
    }

    Column(Modifier.fillMaxSize().background(pal.bg)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconBtn(onBack) { IcoBack(pal.text, 24.dp, rtl = LocalRtl.current) }
            Spacer(Modifier.weight(1f))
            // ReadStarClick shares the starred state with the icon, so the icon redraws from the
            // same value the click changes.
            IconBtn(ReadStarClick(scope, starred, account, pw, folder, header)) { ReadStarIcon(starred)() }
            // Like a move, a failed delete keeps the reader open.
            IconBtn(DeleteMailAction(scope, onDone, account, pw, folder, header)) { TrashIconContent(pal)() }
            IconBtn(OpenMoreAction(moreOpen)) { MoreVertIconContent(pal)() }
        }
        Divider()

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Txt(h.subject.ifBlank { L.noSubject }, 20, pal.text, FontWeight.Medium)
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarCircle(h.fromName.ifBlank { h.fromEmail })
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Txt(h.fromName.ifBlank { h.fromEmail }, 15, pal.text, FontWeight.Medium, maxLines = 1)
                    // Formatted in the device's default locale, with a medium date and a short
                    // time.
                    Txt(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(h.dateMillis)), 12, pal.sub)
                }
                // Shows or hides the sender's address and the recipients.
                IconButton({ details.value = !details.value }) { EyeIconContent(pal)() }
            }
            // The detail lines appear only while the eye button has toggled details on.
            if (details.value) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SenderIcon(pal)()
                    Spacer(Modifier.width(6.dp))
                    Txt("${L.from}: ${h.fromName} <${h.fromEmail}>", 12, pal.sub)
                }
                Txt("${L.to}: ${h.to}", 12, pal.sub)
                // Cc comes only from the body, so it appears once the body is loaded and only when
                // it is not blank.
                if (!b?.cc.isNullOrBlank()) Txt("${L.cc}: ${b?.cc}", 12, pal.sub)
            }
            Spacer(Modifier.height(10.dp))

            // Translate, or back to the original text.
            if (b != null) {
                // The label is chosen in order: "translating" while a request runs, then "show
                // original" when a translation exists, otherwise "translate".
                val tr = translated.value
                Txt(
                    when { translating.value -> L.translating; tr != null -> L.showOriginal; else -> L.translate },
                    13, pal.accent, FontWeight.Medium,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = !translating.value) {
                        // With a translation present, a tap only drops it to return to the
                        // original; no request is made.
                        if (tr != null) translated.value = null
                        else {
                            // Set before the launch so the clickable is disabled at once and a
                            // second tap cannot start a second request.
                            translating.value = true
                            scope.launch { TranslateAction(ctx, lang, body, translating, translated)() }
                        }
                    }.padding(vertical = 6.dp),
                )
                Spacer(Modifier.height(8.dp))
            }

            // Chosen in order: no body shows loading, or the preview after a failure; a
            // translation wins over the HTML part; HTML goes to HtmlMailView; otherwise the plain
            // text, which is empty until it is produced.
            val tr = translated.value
            when {
                b == null -> Txt(if (failed.value) header.preview else L.loading, 15, pal.faint)
                tr != null -> Txt(tr, 15, pal.text)
                b.html.isNotBlank() -> HtmlMailView(b.html)
                else -> Txt(plain ?: "", 15, pal.text)
            }

            // The attachment section needs a loaded body with at least one attachment.
            if (b != null && b.attachments.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AttachIcon(pal)
                    Spacer(Modifier.width(6.dp))
                    Txt(L.attachments, 14, pal.text, FontWeight.Medium)
                }
                // The row whose partIndex equals downloadingPart shows the downloading label;
                // every other row shows its size through formatBytes.
                b.attachments.forEach { meta ->
                    NavRow(
                        meta.fileName,
                        if (downloadingPart.value == meta.partIndex) L.downloading else formatBytes(meta.size),
                        icon = { IcoFile(pal.accent, 20.dp) },
                    ) {
                        // One download at a time; the file then offers Open and Save to….
                        if (downloadingPart.value == null) {
                            // Claimed before the launch, so a tap on this or any other row is
                            // ignored until AttachmentFetch releases downloadingPart.
                            downloadingPart.value = meta.partIndex
                            scope.launch { AttachmentFetch(ctx, account, folder, b, meta, pw, header, downloadingPart, downloaded)() }
                        }
                    }
                }
            }

            // Reply, reply all and forward need the loaded body for its header, Cc and Reply-To.
            if (b != null) {
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Until plain is ready, an empty string is quoted; "".lines() is [""], so the
                    // reply holds one quoted empty line under the sender's line.
                    Btn(L.reply, { onReply(replyInit(account, b, plain ?: "", all = false)) }, primary = false, modifier = Modifier.weight(1f))
                    Btn(L.replyAll, { onReply(replyInit(account, b, plain ?: "", all = true)) }, primary = false, modifier = Modifier.weight(1f))
                    Btn(L.forward, { onReply(forwardInit(account, b, plain ?: "", L)) }, primary = false, modifier = Modifier.weight(1f))
                }
            }
            // Room to scroll the last row above the assistant's orb.
            Spacer(Modifier.height(96.dp + navBarBottom()))
        }
    }

    if (moreOpen.value) {
        Dialog(onDismissRequest = { moreOpen.value = false }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(vertical = 10.dp)) {
                // The more dialog closes before the move dialog opens, so the two are never shown
                // together.
                NavRow(L.moveTo, icon = { IcoMove(pal.sub, 20.dp) }) {
                    moreOpen.value = false
                    moveOpen.value = true
                }
                NavRow(L.markSpam, L.blockSender, icon = { IcoSpam(pal.sub, 20.dp) },
                    onClick = ReadScreenJunkAction(ctx, header, account, folders, scope, moreOpen, body, onDone, pw, folder))
            }
        }
    }

    if (moveOpen.value) {
        Dialog(onDismissRequest = { moveOpen.value = false }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(vertical = 10.dp)) {
                Txt(L.moveTo, 16, pal.text, FontWeight.Medium, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
                // The dialog closes before the move starts, so a slow move cannot be picked twice
                // from the same list.
                val onPick: (FolderInfo) -> Unit = { target ->
                    moveOpen.value = false
                    scope.launch { ReadScreenMoveAction(onDone, account, pw, folder, header, target).run() }
                }
                // The current folder is filtered out, so a message cannot be moved into the folder
                // it is already in; the list is capped at 420 dp and scrolls.
                LazyColumn(Modifier.heightIn(max = 420.dp), content = MoveDialogFolderItems(folders.filter { it.path != folder.path }, L, onPick, pal))
            }
        }
    }

    // The pair is destructured into the attachment's metadata and the local copy made by
    // AttachmentFetch.
    downloaded.value?.let { (meta, file) ->
        Dialog(onDismissRequest = { downloaded.value = null }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(vertical = 10.dp)) {
                Txt(meta.fileName, 15, pal.text, FontWeight.Medium, maxLines = 2, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
                NavRow(L.open, icon = { IcoEye(pal.sub, 20.dp) }) {
                    // The dialog closes before the viewer starts, whether or not the start
                    // succeeds.
                    downloaded.value = null
                    // Another app views the file through this app's file provider.
                    runCatching {
                        // FileProvider.getUriForFile throws when no provider with this authority
                        // covers the file, and startActivity throws when no app handles the type;
                        // runCatching turns both into the error toast.
                        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
                        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, meta.mimeType)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    }.onFailure { Toast.makeText(ctx, "error", Toast.LENGTH_SHORT).show() }
                }
                // downloaded is left set here; the picker's result callback reads it and then
                // clears it.
                NavRow(L.saveAs, icon = { IcoDownload(pal.sub, 20.dp) }) { saveDoc.launch(meta.fileName) }
            }
        }
    }
}

/**
 * Reply to the sender (Reply-To when given), or with [all] also to everyone else on To and Cc but
 * this account. "Re: " is added unless the subject already starts with "Re:"; the text is quoted
 * under the sender's line, and the message id becomes In-Reply-To and References.
 */
internal fun replyInit(account: Account, b: MsgBody, text: String, all: Boolean): ComposeInit {
    val h = b.header
    val others = if (!all) "" else (MailEngine.parseAddressList(h.to) + MailEngine.parseAddressList(b.cc))
        .filterNot { a ->
            val addr = a.substringAfterLast('<').substringBefore('>').trim()
            addr.equals(account.email, true) || addr.equals(h.fromEmail, true)
        }
        .joinToString(", ")
    // The reply goes to Reply-To when it is not blank, else to the sender. The "Re:" check is
    // case-sensitive, so "RE: hi" becomes "Re: RE: hi". References holds only this message's id.
    return ComposeInit(
        accountId = account.id,
        to = b.replyTo.ifBlank { h.fromEmail },
        cc = others,
        subject = if (h.subject.startsWith("Re:")) h.subject else "Re: ${h.subject}",
        body = "\n\n${h.fromName} <${h.fromEmail}>:\n" + text.lines().joinToString("\n", transform = QuoteLine),
        identityEmail = account.email,
        inReplyTo = h.messageId,
        references = h.messageId,
    )
}

/** Forward: "Fwd: " subject and the text quoted under Strings' forwarded-message line and its headers. */
internal fun forwardInit(account: Account, b: MsgBody, text: String, L: Strings): ComposeInit {
    // A forward leaves To and Cc empty and sets no In-Reply-To; as in a reply, the "Fwd:" check is
    // case-sensitive.
    val h = b.header
    return ComposeInit(
        accountId = account.id,
        subject = if (h.subject.startsWith("Fwd:")) h.subject else "Fwd: ${h.subject}",
        body = "\n\n${L.quotedForward}\n${L.from}: ${h.fromName} <${h.fromEmail}>\n${L.subject}: ${h.subject}\n${L.to}: ${h.to}\n\n" +
            text.lines().joinToString("\n", transform = QuoteLine),
        identityEmail = account.email,
    )
}
