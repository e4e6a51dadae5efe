/*
 * Handles a star click by flipping the local state at once, then sending the new value to the
 * server in a coroutine.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// star toggle
internal class ReadStarClick(
    private val scope: CoroutineScope,
    private val starred: MutableState<Boolean>,
    private val account: Account,
    private val pw: String,
    private val folder: FolderInfo,
    private val header: MsgHeader,
) : () -> Unit {
    override operator fun invoke() {
        starred.value = !starred.value
        // The value is read before launch, so each coroutine sends the state its own click
        // produced, even if another click follows.
        val target = starred.value
        scope.launch { setFlaggedOnIo(account, pw, folder, header, target) }
    }
}
