/*
 * Returns a new ReentrantLock on every call; the string argument is never read.
 */
package com.peltalio.app

import java.util.concurrent.locks.ReentrantLock

// Supplies a fresh lock for a key that has none yet.
internal object ConnectStoreLockFactory : (String) -> ReentrantLock {
    override fun invoke(key: String): ReentrantLock = ReentrantLock()
}
