/*
 * Stores the chosen folder as the current folder, replacing any previous selection outright.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

    class FolderSelectHandler(private val currentFolder: MutableState<FolderInfo?>) : (FolderInfo) -> Unit {
        override fun invoke(folder: FolderInfo) {
            currentFolder.value = folder
        }
    }
