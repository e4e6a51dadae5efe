/*
 * A shared (Account) -> Unit callback that ignores its argument, usable as a default.
 */
package com.peltalio.app

/**
 * Default no-op `(Account) -> Unit` callback.
 */
object NoOpAccountCallback : (Account) -> Unit {
    override fun invoke(value: Account) = Unit
}
