/*
 * When invoked, clears the activity's grant token first and only then finishes the activity.
 */
package com.peltalio.app

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class ClearGrantAndFinish(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.grantToken = null
        activity.finish()
    }
}
