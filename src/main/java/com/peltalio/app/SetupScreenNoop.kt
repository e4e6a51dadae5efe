/*
 * A singleton function object whose invocation does nothing, so it can serve as an empty callback.
 */
package com.peltalio.app

internal object SetupScreenNoop : () -> Unit {
    override fun invoke() = Unit
}
