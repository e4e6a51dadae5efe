package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Attachment icon in the palette's text colour.
@Composable internal fun AttachIcon(pal: Pal) =
    IcoAttach(pal.text, 22.dp)
