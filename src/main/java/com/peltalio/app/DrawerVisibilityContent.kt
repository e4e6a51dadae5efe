package com.peltalio.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Drawer body for [androidx.compose.animation.AnimatedVisibility]. */
@Composable
private fun AnimatedVisibilityScope.DrawerVisibilityContent(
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
