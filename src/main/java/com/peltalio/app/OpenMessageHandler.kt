/*
 * Callback for a chosen message header: it passes View.SEARCH with the return-view state, then the
 * header and the captured folder with the reading states.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class OpenMessageHandler(private val cf: FolderInfo, private val readReturn: MutableState<View>, private val readHeader: MutableState<MsgHeader?>, private val readFolder: MutableState<FolderInfo?>, private val view: MutableState<View>) : (MsgHeader) -> Unit {
        override fun invoke(h: MsgHeader) {
            invokeLambda38(readReturn, View.SEARCH)
            invokeLambda29(readHeader, h)
            invokeLambda32(readFolder, cf)
            // View.READ goes last, after the return view, header and folder have been handed over.
            invokeLambda26(view, View.READ)
        }
    }
