/*
 * Renders one search-result row and a divider for the header at the given index, and opens that
 * message when the row is clicked.
 */
package com.peltalio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SearchItemContent(
    private val items: List<MsgHeader>,
    private val onOpenMessage: (MsgHeader) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val h = items[index]
        // Keyed on the header and the callback, so recomposition keeps the same lambda.
        val onClick = remember(h, onOpenMessage) { SearchOpenAction(onOpenMessage, h) }
        MsgRow(h, onClick, SearchRowNoop, SearchRowNoop)
        Divider()
    }
}
