/*
 * Supplies the folder rows of the move dialog to a lazy list: invoking it adds one row per folder,
 * and each row gets the pick callback and palette.
 */
package com.peltalio.app

import androidx.compose.foundation.lazy.LazyListScope

// move dialog folder list items
private class MoveDialogFolderItems(
    private val folders: List<FolderInfo>,
    private val strings: Strings,
    private val onPick: (FolderInfo) -> Unit,
    private val palette: Pal,
) : (LazyListScope) -> Unit {
    override operator fun invoke(lazyColumn: LazyListScope) {
        // Key null falls back to position-based item identity, so reordering folders does not keep
        // row state attached to a given folder.
        lazyColumn.items(folders.size, null, { null }, { idx -> MoveDialogFolderRow(folders[idx], strings, onPick, palette) } )
    }
}
