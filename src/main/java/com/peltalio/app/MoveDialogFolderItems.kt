/*
 * Supplies the folder rows of the move dialog to a lazy list: invoking it adds one row per folder,
 * and each row gets the pick callback and palette.
 */
package com.peltalio.app

import androidx.compose.foundation.lazy.LazyListScope

// move dialog folder list items
internal class MoveDialogFolderItems(
    private val folders: List<FolderInfo>,
    private val strings: Strings,
    private val onPick: (FolderInfo) -> Unit,
    private val palette: Pal,
) : (LazyListScope) -> Unit {
    override operator fun invoke(lazyColumn: LazyListScope) {
        // Key null falls back to position-based item identity, so reordering folders does not keep
        // row state attached to a given folder.
        // Each row is drawn by MoveDialogItem, which reads its folder from the same list by index.
        val row = MoveDialogItem(folders, strings, onPick, palette)
        lazyColumn.items(folders.size, null, { null }, { idx -> with(row) { invoke(idx) } } )
    }
}
