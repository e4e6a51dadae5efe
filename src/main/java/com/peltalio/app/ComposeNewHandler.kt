/*
 * Opens an empty composer from the list. The list is stored as the return view, ComposeInit is
 * seeded with only the account id, and then the composer is shown.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class ComposeNewHandler(private val account: Account, private val composeReturn: MutableState<View>, private val composeInit: MutableState<ComposeInit?>, private val view: MutableState<View>) : () -> Unit {
        override fun invoke() {
            composeReturn.value = View.LIST
            composeInit.value = ComposeInit(account.id)
            view.value = View.COMPOSE
        }
    }
