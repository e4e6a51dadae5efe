package com.peltalio.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peltalio.app.core.GmailSections

/** Drawer body for [androidx.compose.animation.AnimatedVisibility]. */
@Composable
internal fun AnimatedVisibilityScope.DrawerVisibilityContent(
    account: Account,
    accounts: List<Account>,
    folders: List<FolderInfo>,
    folder: FolderInfo,
    onOpenFolder: (FolderInfo) -> Unit,
    onSwitchAccount: (Account) -> Unit,
    onAddAccount: () -> Unit,
    onSettings: () -> Unit,
    drawerOpen: MutableState<Boolean>,
    unreadById: MutableState<Map<String, Int>>,
) {
    // Disabled clickable with a no-op handler.
    Box(
        Modifier.clickable(enabled = false, onClick = {}),
        contentAlignment = Alignment.TopStart,
    ) {
        // Every drawer action closes the drawer before running its callback.
        DrawerContent(
            account,
            accounts,
            folders,
            folder.path,
            remember(onOpenFolder) { { target: FolderInfo -> drawerOpen.value = false; onOpenFolder(target) } },
            remember(onSwitchAccount) { { target: Account -> drawerOpen.value = false; onSwitchAccount(target) } },
            remember(onAddAccount) { { drawerOpen.value = false; onAddAccount() } },
            remember(onSettings) { { drawerOpen.value = false; onSettings() } },
            unreadById.value,
        )
    }
}

/** A folder's name in the app's language for the known roles; other folders keep their own name. */
internal fun folderLabel(strings: Strings, folder: FolderInfo): String = when (folder.role) {
    "inbox" -> strings.inbox
    "starred" -> strings.starred
    "snoozed" -> strings.snoozed
    "important" -> strings.important
    "sent" -> strings.sent
    "scheduled" -> strings.scheduled
    "drafts" -> strings.drafts
    "all" -> strings.allMail
    "archive" -> strings.archive
    "junk" -> strings.spam
    "trash" -> strings.trash
    "cat_primary" -> strings.catPrimary
    "cat_social" -> strings.catSocial
    "cat_promotions" -> strings.catPromotions
    "cat_updates" -> strings.catUpdates
    "cat_forums" -> strings.catForums
    else -> folder.name
}

/**
 * The drawer: the accounts with their inbox unread counts, the folders in GmailSections.order
 * (categories and labels under their own headings), then add account and settings.
 */
@Composable
internal fun DrawerContent(
    account: Account,
    accounts: List<Account>,
    folders: List<FolderInfo>,
    currentPath: String,
    onOpenFolder: (FolderInfo) -> Unit,
    onSwitchAccount: (Account) -> Unit,
    onAddAccount: () -> Unit,
    onSettings: () -> Unit,
    unreadById: Map<String, Int>,
) {
    val pal = LocalPal.current
    val s = LocalStrings.current
    val sorted = folders.sortedWith(compareBy(FolderOrderKey(GmailSections.order), FolderNameKey))
    Column(
        Modifier.fillMaxHeight().width(300.dp).background(pal.surface).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
    ) {
        Txt(s.wordmark, 22, pal.accent, FontWeight.Bold, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        accounts.forEach { a ->
            DrawerRow(a.id == account.id, AccountSwitchAction(onSwitchAccount, a), unreadById[a.id] ?: -1) {
                AvatarCircle(a.displayName.ifBlank { a.email }, 30)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Txt(a.displayName.ifBlank { a.email }, 14, pal.text, maxLines = 1)
                    Txt(a.email, 12, pal.sub, maxLines = 1)
                }
            }
        }
        var group = ""
        sorted.forEach { f ->
            val g = when { f.role.startsWith("cat_") -> s.categories; f.role == "label" -> s.labels; else -> "" }
            if (g != group || f === sorted.first()) {
                Spacer(Modifier.padding(top = 6.dp))
                Divider()
                if (g.isNotEmpty()) Txt(g, 12, pal.sub, modifier = Modifier.padding(start = 22.dp, top = 10.dp, bottom = 4.dp))
                group = g
            }
            DrawerRow(f.path == currentPath, { onOpenFolder(f) }, f.unread) {
                FolderIcon(f.role, if (f.path == currentPath) pal.accent else pal.sub)
                Spacer(Modifier.width(16.dp))
                Txt(folderLabel(s, f), 14, pal.text, maxLines = 1, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.padding(top = 6.dp))
        Divider()
        NavRow(s.addAccount, icon = { AccountSwitcherPlusIcon(pal)() }, onClick = AddAccountAction(onAddAccount))
        NavRow(s.settings, icon = { AccountSwitcherGearIcon(pal)() }, onClick = onSettings)
    }
}

/** One drawer entry: highlighted when selected, with a count at the end when it is above zero. */
@Composable
private fun DrawerRow(selected: Boolean, onClick: () -> Unit, count: Int, content: @Composable RowScope.() -> Unit) {
    val pal = LocalPal.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp).clip(RoundedCornerShape(50))
            .background(if (selected) pal.accentSoft else Color.Transparent).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        if (count > 0) Txt(faDigits(count, LocalStrings.current.lang), 12, pal.sub)
    }
}
