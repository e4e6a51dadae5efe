/*
 * Draws the input field's decoration: placeholder text while inputState holds an empty string,
 * then the field's own content through the supplied inner lambda. Reading inputState here makes
 * the placeholder come and go as the first character is typed or the field is cleared.
 */
package com.peltalio.app

// Decoration box of the input field: shows a placeholder while the input is empty.
internal class PlaceholderWrapper(private val palette: Pal, private val inputState: androidx.compose.runtime.MutableState<String>) {
    @androidx.compose.runtime.Composable
    operator fun invoke(inner: @androidx.compose.runtime.Composable () -> Unit) {
        // The label text is chosen by yoozStr from a Persian and an English string and is drawn in
        // the palette's faint color; the inner field is always drawn after it, empty or not.
        if (inputState.value.isEmpty()) Txt(yoozStr("از یوز بپرس…", "Ask Yooz…"), 15, palette.faint)
        inner()
    }
}
