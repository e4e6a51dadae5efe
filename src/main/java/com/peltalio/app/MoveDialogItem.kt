/*
 * Renders one folder row of a lazy list with its label and role icon; tapping it passes that
 * folder to onPick.
 */
package com.peltalio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MoveDialogItem(
    private val folders: List<FolderInfo>,
    private val strings: Strings,
    private val onPick: (FolderInfo) -> Unit,
    private val pal: Pal,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val f = folders[index]
        NavRow(folderLabel(strings, f), icon = {
            FolderIcon(f.role, pal.sub)
        }, onClick = { onPick(f) })
    }
}
