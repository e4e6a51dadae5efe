/*
 * Opens compose with a draft kept on the activity, moved to the current account, then clears it.
 * It needs both a draft and an account.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

class PendingComposeRestore(
    private val activity: MainActivity,
    private val account: Account?,
    private val composeReturn: MutableState<View>,
    private val composeInit: MutableState<ComposeInit?>,
    private val view: MutableState<View>,
) {
    suspend operator fun invoke() {
        val pc = activity.pendingCompose
        if (pc != null && account != null) {
            composeReturn.value = View.LIST
            composeInit.value = pc.copy(accountId = account.id)
            view.value = View.COMPOSE
            activity.pendingCompose = null
        }
    }
}
