/*
 * Fetches a message body on the IO dispatcher. On success it opens compose, prefilled from that
 * message, with the list as the return view.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReadForComposeTask(
    private val activity: MainActivity,
    private val account: Account,
    private val header: MsgHeader,
    private val folder: FolderInfo,
    private val composeReturn: MutableState<View>,
    private val composeInit: MutableState<ComposeInit?>,
    private val view: MutableState<View>,
) {
    suspend operator fun invoke() {
        val pw = Store.passwordOf(activity, account.id)
        val b = withContext(Dispatchers.IO) {
            FetchBodyTask(
                account,
                pw,
                folder,
                header
            )()
        }
        // A failed fetch gives null, so the view stays unchanged and no error is shown.
        if (b != null) {
            composeReturn.value = View.LIST
            // Recipients, cc and subject come from the fetched message, while draftUid and
            // draftFolder carry the uid and folder path of the message it was built from.
            composeInit.value =
                ComposeInit(
                    account.id,
                    b.header.to,
                    b.cc,
                    subject = b.header.subject,
                    body = HtmlTextTask(b)(),
                    identityEmail = account.email,
                    draftUid = header.uid,
                    draftFolder = folder.path
                )
            view.value = View.COMPOSE
        }
    }
}
