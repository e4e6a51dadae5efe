/*
 * Handles a tap on a message header in the list, and the folder's role decides where it goes. A
 * drafts folder launches a coroutine on the given scope, passing the header, folder and composer
 * states. Any other folder fills the reader's inputs and then switches the shared view to the
 * reader.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

    class OpenHeaderHandler(private val folder: FolderInfo, private val scope: CoroutineScope, private val activity: MainActivity, private val account: Account, private val composeReturn: MutableState<View>, private val composeInit: MutableState<ComposeInit?>, private val view: MutableState<View>, private val readReturn: MutableState<View>, private val readHeader: MutableState<MsgHeader?>, private val readFolder: MutableState<FolderInfo?>) : (MsgHeader) -> Unit {
        // Drafts open in the composer, other messages open in the reader.
        override fun invoke(h: MsgHeader) {
            // Only an exact match on the role string "drafts" takes the composer path.
            if (folder.role == "drafts") {
                scope.launch { ReadForComposeTask(activity, account, h, folder, composeReturn, composeInit, view)() }
            } else {
                // readReturn records where the reader's back action leads, which here is the list.
                readReturn.value = View.LIST
                readHeader.value = h
                readFolder.value = folder
                view.value = View.READ
            }
        }
    }
