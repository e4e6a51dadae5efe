/*
 * When invoked, clears the activity's grant token first and only then finishes the activity.
 */
package com.peltalio.app

internal class ClearGrantAndFinish(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.grantToken = null
        activity.finish()
    }
}
