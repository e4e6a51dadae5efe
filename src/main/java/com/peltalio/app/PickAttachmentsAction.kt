/*
 * Function object that starts the document picker; the chosen URIs come back as a list through the
 * launcher's registered callback.
 */
package com.peltalio.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

// Opens the document picker for files of any type.
internal class PickAttachmentsAction(
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        picker.launch(arrayOf("*/*"))
    }
}
