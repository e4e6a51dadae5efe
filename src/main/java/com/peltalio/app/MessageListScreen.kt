/*
 * The message list of one folder: cached headers first, then the server's newest page; filters
 * (all, unread, with attachment), older pages, pull to refresh, swipe to archive, the row actions
 * (read/unread, move, spam, delete; the star sits on the row), the folder drawer, the account
 * switcher and a small menu (language, settings). Every change to the list goes through
 * messageListAct, so the list, the server and the cache stay in step.
 */
package com.peltalio.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen keeps all of its list state itself. Values remembered with account.id and folder.path
 * start over when either one changes. Values remembered without keys carry over when the folder or
 * account changes while the screen stays composed: the filter, listGen, refreshing and the dialog
 * states.
 */
@Composable
fun MessageListScreen(
    account: Account,
    folder: FolderInfo,
    folders: List<FolderInfo>,
    onOpenMessage: (MsgHeader) -> Unit,
    onCompose: () -> Unit,
    onOpenFolder: (FolderInfo) -> Unit,
    onSearch: () -> Unit,
    onSwitchAccount: (Account) -> Unit,
    onAddAccount: () -> Unit,
    onSettings: () -> Unit,
    accounts: List<Account>,
    onManageAccounts: () -> Unit,
    onRemoveAccount: (Account) -> Unit,
    onToggleLanguage: () -> Unit,
) {
    val pal = LocalPal.current
    val L = LocalStrings.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The password is read once for each account id and passed to every fetch and row action
    // below, so switching account reads it again.
    val pw = remember(account.id) { Store.passwordOf(ctx, account.id) }
    // One list per account and folder; listGen counts resets (a fresh first page replacing it).
    val headers = remember(account.id, folder.path) { mutableStateListOf<MsgHeader>() }
    // listGen is remembered without keys, so its count continues across folders and accounts. It
    // is handed to the row content, messageListAct and LoadOlderHeaders.
    val listGen = remember { mutableStateOf(0) }
    // -1 means the total is not known yet. While it stays -1, the load-more branch in the footer
    // cannot show, because -1 > headers.size is false for every size.
    val total = remember(account.id, folder.path) { mutableStateOf(-1) }
    // This stays true until both the cache read and the first refresh have returned. It holds back
    // the body prefetch and selects the loading text in the footer.
    val loading = remember(account.id, folder.path) { mutableStateOf(true) }
    val loadingMore = remember(account.id, folder.path) { mutableStateOf(false) }
    // This stops a second pull refresh from starting while one is still running.
    val refreshing = remember { mutableStateOf(false) }
    // This is a plain set rather than Compose state, so adding to it causes no recomposition. It
    // starts empty for each account and folder.
    val warmedUids = remember(account.id, folder.path) { mutableSetOf<Long>() }
    // Keying the scroll state makes each folder open at the top. The pull connection reads
    // canScrollBackward from it.
    val listState = remember(account.id, folder.path) { LazyListState() }
    // 0 all, 1 unread, 2 with attachment
    val filter = remember { mutableStateOf(0) }
    val actionFor = remember { mutableStateOf<MsgHeader?>(null) }
    val moveFor = remember { mutableStateOf<MsgHeader?>(null) }
    val drawerOpen = remember { mutableStateOf(false) }
    val switcherOpen = remember(account.id) { mutableStateOf(false) }
    val moreOpen = remember { mutableStateOf(false) }
    val signOutFor = remember { mutableStateOf<Account?>(null) }
    // This holds each account id's unread count as read from Store. The switcher uses it, and so
    // does the drawer.
    val unreadById = remember { mutableStateOf(emptyMap<String, Int>()) }
    // dragY is the current pull distance in pixels. It shifts the list down and turns the refresh
    // icon.
    val dragY = remember { Animatable(0f) }
    // This is the release mark for a refresh. At a density of 2.75 it is 198 px.
    val pullPx = with(LocalDensity.current) { 72.dp.toPx() }

    // The server's newest page replaces the list and goes to the cache; a failed fetch keeps it.
    suspend fun refresh() {
        // The result's first part is the header page and its second part is the server's total
        // count. A null result returns before anything changes, so cached rows and the old total
        // stay as they were.
        val page = withContext(Dispatchers.IO) { with(FetchHeadersPage(account, pw, folder)) { invoke() } } ?: return
        // The generation is raised before the list is cleared, so it already counts this reset
        // when the rows are replaced.
        listGen.value++
        headers.clear()
        headers.addAll(page.first)
        total.value = page.second
        // The save is passed the live headers list after the replacement, so the cache holds
        // exactly the rows now shown.
        withContext(Dispatchers.IO) { with(SaveHeadersAction(ctx, account, folder, headers)) { invoke() } }
    }

    // This runs once for each account and folder, and a change cancels the run in progress. Cached
    // rows appear at once, and refresh then replaces them. loading only becomes false after
    // refresh returns, whether or not the fetch succeeded.
    LaunchedEffect(account.id, folder.path) {
        val cached = withContext(Dispatchers.IO) { with(LoadCachedHeaders(ctx, account, folder)) { invoke() } }
        if (cached.isNotEmpty()) headers.addAll(cached)
        refresh()
        loading.value = false
    }
    // Counts are read again whenever the account list changes or the drawer or the switcher opens
    // or closes, so each opening shows fresh numbers.
    LaunchedEffect(accounts, drawerOpen.value, switcherOpen.value) {
        unreadById.value = withContext(Dispatchers.IO) { accounts.associate { it.id to Store.unreadCount(ctx, it.id) } }
    }
    // Bodies of the first rows are warmed in the background, unread ones first.
    val targets = headers.take(10).sortedWith(SeenComparator())
    // Reducing the targets to a string key means the effect below restarts only when that string
    // changes, not on every recomposition that rebuilds the list.
    val prefetchKey = targets.joinToString(",", transform = PrefetchKeyPart)
    // Keying on loading holds the warm-up back until the first refresh has finished, so cached
    // rows that are about to be replaced are not fetched.
    LaunchedEffect(prefetchKey, loading.value) {
        if (!loading.value && targets.isNotEmpty()) withContext(Dispatchers.IO) {
            with(FetchMissingBodies(targets, ctx, account, folder, warmedUids, pw)) { fetchMissing() }
        }
    }

    // Pull to refresh: at the top, a downward drag moves the indicator; scrolling back up takes
    // the pull back first; letting go past the mark refreshes.
    val pull = remember(account.id, folder.path) {
        // onPreScroll receives each scroll before the list does, so the pull can take its share
        // first.
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (available.y < 0f && dragY.value > 0f) {
                    // Upward movement is consumed only up to the current pull. For example, with
                    // available.y at -50 and dragY at 30, used is -30, and the other -20 still
                    // scrolls the list.
                    val used = max(available.y, -dragY.value)
                    // An undispatched launch begins the snap within this call instead of at a
                    // later dispatch, so the indicator keeps up with the finger.
                    scope.launch(start = CoroutineStart.UNDISPATCHED) { preScrollSnapAvailable(dragY, available) }
                    return Offset(0f, used)
                }
                // This applies only to direct user drags while the list is already at its top. The
                // indicator moves half the finger distance, so 40 px of drag adds 20 px of pull.
                // The whole movement is consumed, so the list itself does not move.
                if (available.y > 0f && source == NestedScrollSource.UserInput && !listState.canScrollBackward) {
                    scope.launch(start = CoroutineStart.UNDISPATCHED) { preScrollSnapUsed(dragY, available.y * 0.5f) }
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            /**
             * On release, refresh is launched and not awaited, so the indicator animates back
             * while the fetch runs. refreshing is cleared even when the fetch fails. Zero velocity
             * is consumed, so the list can still fling.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (dragY.value >= pullPx && !refreshing.value) {
                    refreshing.value = true
                    scope.launch { refresh(); refreshing.value = false }
                }
                dragY.animateTo(0f)
                return Velocity.Zero
            }
        }
    }

    // The filter is applied locally to the loaded headers only, so "unread" lists just the loaded
    // unread rows. Row indexes below refer to shown, not to headers.
    val shown = when (filter.value) {
        1 -> headers.filter { !it.seen }
        2 -> headers.filter { it.hasAttachments }
        else -> headers.toList()
    }

    // Back is intercepted only while the drawer is open, and otherwise passes to other handlers.
    BackHandler(enabled = drawerOpen.value) { drawerOpen.value = false }

    Box(Modifier.fillMaxSize().background(pal.bg)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconBtn({ drawerOpen.value = true }) {
                    IcoMenu(pal.text, 24.dp, Modifier.semantics { contentDescription = L.folders })
                }
                Txt(folderLabel(L, folder), 18, pal.text, FontWeight.Medium, maxLines = 1,
                    modifier = Modifier.weight(1f).padding(horizontal = 6.dp))
                IconBtn(onSearch) { IcoSearch(pal.text, 22.dp, Modifier.semantics { contentDescription = L.search }) }
                IconBtn(OpenMoreAction(moreOpen)) { MoreVertIconContent(pal)() }
                Box(
                    Modifier.padding(horizontal = 6.dp).clip(CircleShape).clickable { switcherOpen.value = true }
                        .semantics { contentDescription = L.manageAccounts },
                ) { AvatarCircle(account.displayName.ifBlank { account.email }, 34) }
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The position of each label is its filter value, so this order must match the
                // numbers the shown filter above tests.
                listOf(L.filterAll, L.filterUnread, L.filterAttach).forEachIndexed { i, label ->
                    Box(
                        Modifier.clip(RoundedCornerShape(50)).background(if (filter.value == i) pal.accentSoft else pal.surface2)
                            .clickable { filter.value = i }.padding(horizontal = 14.dp, vertical = 7.dp),
                    ) { Txt(label, 13, if (filter.value == i) pal.accent else pal.sub) }
                }
            }
            // The pull connection sits on the box that wraps the list, so the list's scrolls pass
            // through it.
            Box(Modifier.fillMaxSize().nestedScroll(pull)) {
                // The icon turns 2 degrees for each pixel of pull, so 90 px gives 180 degrees.
                if (dragY.value > 0f || refreshing.value) {
                    Box(
                        Modifier.align(Alignment.TopCenter).padding(top = 8.dp)
                            .graphicsLayer { rotationZ = dragY.value * 2f },
                    ) { IcoRefresh(pal.accent, 26.dp) }
                }
                LazyColumn(
                    Modifier.fillMaxSize().offset { IntOffset(0, dragY.value.roundToInt()) },
                    state = listState,
                ) {
                    // Rows are keyed by uid so that their state stays with the right message when
                    // the list shifts. LazyColumn requires those keys to be unique within shown.
                    items(shown.size, ItemKeyAt({ (it as MsgHeader).uid }, shown), ItemContentTypeAt(NoContentType, shown)) { i ->
                        SwipeArchiveRowContent(account, folders, folder, shown[i], pw, headers, scope, listGen, ctx, onOpenMessage, actionFor)()
                        Divider()
                    }
                    item {
                        when {
                            // The branch order matters. Loading text shows while a page loads, or
                            // on the first load only if nothing was cached.
                            loadingMore.value || (loading.value && headers.isEmpty()) ->
                                Txt(L.loading, 14, pal.sub, modifier = Modifier.fillMaxWidth().padding(20.dp))
                            // This branch comes before load more, so if no loaded header matches
                            // the filter, "no mail" is shown and load more is hidden, even when
                            // older pages exist.
                            shown.isEmpty() -> Column(Modifier.fillMaxWidth().padding(vertical = 60.dp, horizontal = 24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally) {
                                Txt(L.noMail, 16, pal.text)
                                Spacer(Modifier.height(6.dp))
                                Txt(L.noMailHint, 13, pal.sub)
                            }
                            // For example, with a total of 120 and 50 rows loaded, the button
                            // shows. Once 120 are loaded, it disappears.
                            total.value > headers.size -> Btn(L.loadMore,
                                LoadOlderHeaders(headers, scope, loadingMore, listGen, account, pw, folder, total, ctx),
                                primary = false, modifier = Modifier.fillMaxWidth().padding(16.dp))
                        }
                        // The 90 dp spacer keeps the last row clear of the floating compose
                        // button.
                        Spacer(Modifier.height(90.dp))
                    }
                }
                Row(
                    Modifier.align(Alignment.BottomEnd).padding(18.dp).clip(RoundedCornerShape(16.dp))
                        .background(pal.accentSoft).clickable(onClick = onCompose).padding(horizontal = 18.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IcoEdit(pal.accent, 20.dp)
                    Spacer(Modifier.width(10.dp))
                    Txt(L.compose, 15, pal.accent, FontWeight.Medium)
                }
            }
        }

        // The drawer slides in from the start edge over a dimmed list.
        if (drawerOpen.value) {
            // The scrim is drawn before the drawer, so it lies beneath it, and a tap anywhere
            // outside the drawer closes it.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f)).clickable { drawerOpen.value = false })
        }
        val rtl = LocalRtl.current
        // In RTL the offset is the drawer's full width to the right, otherwise its full width to
        // the left, so it always enters from the start edge.
        AnimatedVisibility(
            drawerOpen.value,
            enter = slideInHorizontally { if (rtl) it else -it },
            exit = slideOutHorizontally { if (rtl) it else -it },
        ) {
            DrawerVisibilityContent(account, accounts, folders, folder, onOpenFolder, onSwitchAccount, onAddAccount,
                onSettings, drawerOpen, unreadById)
        }
    }

    // Row actions, opened by a long press on a row.
    actionFor.value?.let { h ->
        Dialog(onDismissRequest = { actionFor.value = null }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(vertical = 10.dp)) {
                Txt(h.subject.ifBlank { L.noSubject }, 15, pal.text, FontWeight.Medium, maxLines = 1,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
                // The label and icon show the current state, and the action sets the opposite
                // flag. The server call and the header mapper both receive that new value.
                NavRow(if (h.seen) L.markUnread else L.markRead, icon = { IcoEye(pal.sub, 20.dp, off = h.seen) }) {
                    actionFor.value = null
                    messageListAct(headers, scope, listGen, ctx, account, folder, h,
                        { setSeenFlag(account, pw, folder, h, !h.seen) }, MarkSeenMapper(h, !h.seen))
                }
                NavRow(L.moveTo, icon = { IcoMove(pal.sub, 20.dp) }) {
                    actionFor.value = null
                    moveFor.value = h
                }
                NavRow(L.markSpam, icon = { IcoSpam(pal.sub, 20.dp) }) {
                    actionFor.value = null
                    // If the account has no junk folder, or the list already is that folder, the
                    // dialog just closes and nothing is moved.
                    val junk = MailEngine.resolveFolder(account, folders, "junk")
                    if (junk != null && junk != folder.path) messageListAct(headers, scope, listGen, ctx, account, folder, h,
                        { moveHeaderToJunk(account, pw, folder, h, junk) }, OtherHeadersFilter(h))
                }
                NavRow(L.delete, icon = { IcoTrash(pal.sub, 20.dp) }) {
                    actionFor.value = null
                    // Deletion uses the same action class as the reader, through its run method.
                    messageListAct(headers, scope, listGen, ctx, account, folder, h,
                        ReadScreenDeleteAction(account, pw, folder, h)::run, OtherHeadersFilter(h))
                }
            }
        }
    }

    moveFor.value?.let { h ->
        Dialog(onDismissRequest = { moveFor.value = null }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(vertical = 10.dp)) {
                Txt(L.moveTo, 16, pal.text, FontWeight.Medium, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
                // The pick closes the dialog first, then moves the message by uid from the current
                // folder path to the chosen one.
                val onPick: (FolderInfo) -> Unit = { target ->
                    moveFor.value = null
                    messageListAct(headers, scope, listGen, ctx, account, folder, h,
                        { MailEngine.move(account, pw, folder.path, listOf(h.uid), target.path) }, OtherHeadersFilter(h))
                }
                // The current folder is left out, so a message cannot be moved onto itself. The
                // height cap makes long folder lists scroll.
                LazyColumn(Modifier.heightIn(max = 420.dp), content = MoveDialogFolderItems(folders.filter { it.path != folder.path }, L, onPick, pal))
            }
        }
    }

    // Account switcher, opened from the avatar.
    if (switcherOpen.value) {
        Dialog(onDismissRequest = { switcherOpen.value = false }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(vertical = 10.dp)) {
                Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ switcherOpen.value = false }) { AccountSwitcherCloseIcon(pal)() }
                    Txt(L.wordmark, 18, pal.text, FontWeight.Medium)
                }
                Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    AvatarCircle(account.displayName.ifBlank { account.email }, 44)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Txt(account.displayName.ifBlank { account.email }, 15, pal.text, FontWeight.Medium, maxLines = 1)
                        Txt(account.email, 13, pal.sub, maxLines = 1)
                    }
                }
                NavRow(L.manageAccounts, icon = { AccountSwitcherGearIcon(pal)() }, onClick = ManageAccountsAction(onManageAccounts))
                Divider()
                // Only the other accounts are listed here, because the current one is shown above.
                accounts.filter { it.id != account.id }.forEach { a ->
                    val unread = unreadById.value[a.id] ?: -1
                    NavRow(a.displayName.ifBlank { a.email }, a.email + if (unread > 0) " · " + faDigits(unread, L.lang) else "",
                        icon = { AvatarCircle(a.displayName.ifBlank { a.email }, 30) }, onClick = AccountSwitchAction(onSwitchAccount, a))
                }
                NavRow(L.addAnotherAccount, icon = { AccountSwitcherPlusIcon(pal)() }, onClick = AddAccountAction(onAddAccount))
                // This only marks the account for sign-out. Removal waits for the confirmation
                // dialog below.
                NavRow(L.signOutThisAccount, icon = { AccountSwitcherDangerPersonIcon(pal)() }, onClick = SignOutAction(account, signOutFor))
            }
        }
    }

    signOutFor.value?.let { a ->
        Dialog(onDismissRequest = { signOutFor.value = null }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(20.dp)) {
                Txt(L.signOutConfirm, 15, pal.text)
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth()) {
                    Btn(L.cancel, { signOutFor.value = null }, primary = false, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    // Both dialogs are cleared before the removal callback runs.
                    Btn(L.signOutThisAccount, {
                        signOutFor.value = null
                        switcherOpen.value = false
                        onRemoveAccount(a)
                    }, modifier = Modifier.weight(1f))
                }
            }
        }
    }

    if (moreOpen.value) {
        Dialog(onDismissRequest = { moreOpen.value = false }) {
            Column(Modifier.clip(RoundedCornerShape(20.dp)).background(pal.surface).padding(vertical = 10.dp)) {
                // The row's value names the language the toggle will switch to.
                NavRow(L.language, if (L.lang == Lang.FA) L.langEn else L.langFa) {
                    moreOpen.value = false
                    onToggleLanguage()
                }
                NavRow(L.settings, icon = { IcoGear(pal.sub, 20.dp) }) {
                    moreOpen.value = false
                    onSettings()
                }
            }
        }
    }
}

/**
 * One message row: sender, date, subject, preview, attachment mark, star and the unread dot. A tap
 * opens it, a long press asks for its actions, the star toggles the flag.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MsgRow(h: MsgHeader, onOpen: () -> Unit, onActions: () -> Unit, onStar: () -> Unit) {
    val pal = LocalPal.current
    val L = LocalStrings.current
    // The unread state drives the bold text, the accent date colour and the dot.
    val unread = !h.seen
    val bold = if (unread) FontWeight.Bold else null
    val sender = h.fromName.ifBlank { h.fromEmail }
    // The opaque background hides the archive mark drawn behind the row until the row is dragged
    // aside.
    Row(
        Modifier.fillMaxWidth().background(pal.bg).combinedClickable(onLongClick = onActions, onClick = onOpen)
            .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarCircle(sender)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Txt(sender, 15, pal.text, bold, maxLines = 1, modifier = Modifier.weight(1f))
                Txt(shortDate(L, h.dateMillis), 12, if (unread) pal.accent else pal.sub, bold)
            }
            Txt(h.subject.ifBlank { L.noSubject }, 14, pal.text, bold, maxLines = 1)
            // The preview line is left out when it is blank, so such a row is shorter.
            if (h.preview.isNotBlank()) Txt(h.preview, 13, pal.sub, maxLines = 1)
        }
        if (h.hasAttachments) IcoAttach(pal.sub, 16.dp)
        // The star has its own click target, so a tap on it toggles the flag instead of opening
        // the message.
        Box(
            Modifier.size(36.dp).clip(CircleShape).clickable(onClick = onStar)
                .semantics { contentDescription = if (h.flagged) L.unstar else L.star },
            contentAlignment = Alignment.Center,
        ) { IcoStar(if (h.flagged) Color(0xFFF9AB00) else pal.faint, h.flagged, 20.dp) }
        // The 10 dp box is reserved even for read mail, so the rows stay aligned.
        Box(Modifier.size(10.dp), contentAlignment = Alignment.Center) {
            if (unread) Box(
                Modifier.size(8.dp).clip(CircleShape).background(pal.unreadDot)
                    .semantics { contentDescription = L.unread },
            )
        }
    }
}

/**
 * A row that follows a horizontal drag and, once let go far or fast enough, slides out and runs
 * [action]; otherwise it springs back. The archive mark shows behind it.
 */
@Composable
internal fun SwipeArchiveRow(action: () -> Unit, content: MessageRowContent) {
    val pal = LocalPal.current
    val scope = rememberCoroutineScope()
    // offsetX is the row's horizontal shift in pixels, positive to the right.
    val offsetX = remember { mutableFloatStateOf(0f) }
    // This holds the measured row width. It starts at 1 until onSizeChanged reports the real
    // width.
    val widthPx = remember { mutableFloatStateOf(1f) }
    val flick = remember { mutableFloatStateOf(0f) }
    Box(Modifier.fillMaxWidth().onSizeChanged { widthPx.floatValue = it.width.toFloat() }.background(pal.accentSoft)) {
        Row(
            Modifier.matchParentSize().padding(horizontal = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (offsetX.floatValue < 0f) Arrangement.Absolute.Right else Arrangement.Absolute.Left,
        ) { IcoArchive(pal.accent, 22.dp) }
        Box(
            Modifier.absoluteOffset { IntOffset(offsetX.floatValue.roundToInt(), 0) }.pointerInput(Unit) {
                // A new drag resets the flick value. Release either archives the row or snaps it
                // back, and a cancelled gesture snaps it back.
                detectHorizontalDragGestures(
                    onDragStart = swipeResetAction(flick),
                    onDragEnd = SwipeArchiveRowDragEnd(scope, offsetX, widthPx, flick, action),
                    onDragCancel = SwipeArchiveRowSnap(scope, offsetX),
                    onHorizontalDrag = SwipeArchiveRowDrag(flick, offsetX, widthPx),
                )
            },
        ) { content() }
    }
}

/** Time for today's mail, "yesterday", else the day (with the year when not this year). */
private fun shortDate(L: Strings, millis: Long): String {
    // A zero or negative time shows no date.
    if (millis <= 0L) return ""
    val now = Calendar.getInstance()
    val c = Calendar.getInstance().apply { timeInMillis = millis }
    val sameYear = now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
    // The day-of-year difference is used only within the same year. Mail from 31 December seen on
    // 1 January therefore falls to the full-date branch. A later date in the same year gives a
    // negative difference and falls to "d MMM".
    val day = now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR)
    val pattern = when {
        sameYear && day == 0 -> "HH:mm"
        // A return inside the when branch ends the function with the word "yesterday" and skips
        // formatting.
        sameYear && day == 1 -> return L.yesterday
        sameYear -> "d MMM"
        else -> "yyyy/MM/dd"
    }
    // Month names follow the locale built from L.code. A new formatter is made on each call.
    return SimpleDateFormat(pattern, Locale(L.code)).format(Date(millis))
}
