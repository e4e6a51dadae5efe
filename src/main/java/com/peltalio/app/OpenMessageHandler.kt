/*
 * Callback for a chosen message header: it passes View.SEARCH with the return-view state, then the
 * header and the captured folder with the reading states.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class OpenMessageHandler(private val cf: FolderInfo, private val readReturn: MutableState<View>, private val readHeader: MutableState<MsgHeader?>, private val readFolder: MutableState<FolderInfo?>, private val view: MutableState<View>) : (MsgHeader) -> Unit {
        override fun invoke(h: MsgHeader) {
            setReadReturn(readReturn, View.SEARCH)
            setReadHeader(readHeader, h)
            setReadFolder(readFolder, cf)
            // View.READ goes last, after the return view, header and folder have been handed over.
            setView(view, View.READ)
        }
    }
