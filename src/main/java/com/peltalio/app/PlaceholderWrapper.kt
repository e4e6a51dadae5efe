/*
 * Draws the input field's decoration: placeholder text while inputState holds an empty string,
 * then the field's own content through the supplied inner lambda. It is written directly against
 * the Composer, so it records change flags for the inner lambda and may skip the whole body. The
 * placeholder sits inside a replaceable group so it can come and go between compositions.
 */
package com.peltalio.app

// Decoration box of the input field: shows a placeholder while the input is empty.
private class PlaceholderWrapper(private val palette: Pal, private val inputState: androidx.compose.runtime.MutableState<String>) : Function3<Function2<androidx.compose.runtime.Composer, Int, Unit>, androidx.compose.runtime.Composer, Int, Unit> {
    override fun invoke(inner: Function2<androidx.compose.runtime.Composer, Int, Unit>, composer: androidx.compose.runtime.Composer, changed: Int) {
        var changed = changed
                                                // When the caller left the inner lambda's change
                                                // bits unset, the composer is asked whether that
                                                // instance changed, recording 4 if it did and 2 if
                                                // not.
                                                if ((changed and 14) == 0) {
                                                    changed = changed or if (composer.changedInstance(inner))
                                                        4
                                                    else
                                                        2
                                                }
                                                // If the flags show nothing changed and the composer
                                                // allows skipping, the earlier output is kept and
                                                // nothing below runs.
                                                if ((changed and 91) == 18 && composer.skipping) {
                                                    composer.skipToGroupEnd()
                                                } else {
                                                    // Trace events are emitted only while a trace is in
                                                    // progress, and the end call further down pairs with
                                                    // this start.
                                                    if (androidx.compose.runtime.isTraceInProgress()) {
                                                        androidx.compose.runtime.traceEventStart(
                                                            -237319169,
                                                            changed,
                                                            -1,
                                                            "com.peltalio.app.YoozOverlay.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (YoozAi.kt:796)"
                                                        )
                                                    }
                                                    // The replaceable group lets the placeholder appear
                                                    // or vanish between compositions without shifting
                                                    // the slots that follow it.
                                                    composer.startReplaceableGroup(-1400591025)
                                                    // Reading inputState here makes this body depend on
                                                    // that state, so typing the first character or
                                                    // clearing the field recomposes it.
                                                    val isEmpty = inputState.value.isEmpty()
                                                    if (isEmpty) {
                                                        // The label text is chosen by yoozStr from a Persian
                                                        // and an English string and is drawn in the
                                                        // palette's faint color.
                                                        Txt(
                                                            yoozStr("از یوز بپرس…", "Ask Yooz…", composer, 54),
                                                            15,
                                                            palette.faint,
                                                            null,
                                                            0,
                                                            0,
                                                            null,
                                                            0,
                                                            composer,
                                                            48,
                                                            248
                                                        )
                                                    }
                                                    composer.endReplaceableGroup()
                                                    // The inner field is always drawn after the
                                                    // placeholder, empty or not, and receives only its
                                                    // own change bits.
                                                    inner(composer, changed and 14)
                                                    if (androidx.compose.runtime.isTraceInProgress()) {
                                                        androidx.compose.runtime.traceEventEnd()
                                                    }
                                                }
                                            }
}
