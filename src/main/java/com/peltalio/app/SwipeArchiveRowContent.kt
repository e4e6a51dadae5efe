/*
 * Renders one message row that can be swiped to archive, as a composable function object. Each
 * call to invoke builds an ArchiveMessageAction and a MessageRowContent from the same constructor values
 * and hands both to SwipeArchiveRow.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class SwipeArchiveRowContent(private val account: Account, private val folders: List<FolderInfo>, private val folder: FolderInfo, private val header: MsgHeader, private val password: String, private val headers: SnapshotStateList<MsgHeader>, private val scope: CoroutineScope, private val listGen: MutableState<Int>, private val ctx: Context, private val onOpenMessage: (MsgHeader) -> Unit, private val actionFor: MutableState<MsgHeader?>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Both objects share the same header, headers list, scope and listGen, so the archive
        // action and the row content work on one common list state.
        SwipeArchiveRow(
            action = ArchiveMessageAction(
                account = account,
                folders = folders,
                folder = folder,
                header = header,
                pw = password,
                headers = headers,
                scope = scope,
                listGenState = listGen,
                ctx = ctx
            ),
            content = MessageRowContent(
                header = header,
                onOpenMessage = onOpenMessage,
                actionForState = actionFor,
                account = account,
                pw = password,
                folder = folder,
                headers = headers,
                scope = scope,
                listGenState = listGen,
                ctx = ctx
            )
        )
    }
}
