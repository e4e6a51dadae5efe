/*
 * Renders one message row and wires up its three callbacks. Opening passes the header to
 * onOpenMessage, and the second callback stores the header in actionForState. The third toggles
 * the flagged state through messageListAct, which gets a remote flag change and a matching local
 * patch for the header list.
 */
package com.peltalio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import javax.mail.Flags
import kotlinx.coroutines.CoroutineScope

class MessageRowContent(
    private val header: MsgHeader,
    private val onOpenMessage: (MsgHeader) -> Unit,
    private val actionForState: MutableState<MsgHeader?>,
    private val account: Account,
    private val pw: String,
    private val folder: FolderInfo,
    private val headers: SnapshotStateList<MsgHeader>,
    private val scope: CoroutineScope,
    private val listGenState: MutableState<Int>,
    private val ctx: Context
) {
    @Composable
    operator fun invoke() {
        MsgRow(header,
            { onOpenMessage(header) }, { actionForState.value = header },
            {
                messageListAct(listState = headers,
                    scope = scope,
                    listGenState = listGenState,
                    ctx = ctx,
                    account = account,
                    folder = folder,
                    msg = header,
                    remote = {
                        MailEngine.setFlag(account, pw, folder.path, header.uid, Flags.Flag.FLAGGED, !header.flagged)
                    },
                    localPatch = { l ->
                        l.map { x -> if (x.uid == header.uid) x.copy(flagged = !x.flagged) else x }
                    })
            })
    }
}
