/*
 * Renders one folder row of a lazy list with its label and role icon; tapping it passes that
 * folder to onPick.
 */
package com.peltalio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MoveDialogItem(
    private val items: List<Any?>,
    private val strings: Strings,
    private val onPick: (FolderInfo) -> Unit,
    private val pal: Pal,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Every item must be a FolderInfo; any other value makes the cast throw
        // ClassCastException.
        val f = items[index] as FolderInfo
        NavRow(folderLabel(strings, f), icon = {
            FolderIcon(f.role, pal.sub)
        }, onClick = { onPick(f) })
    }
}
