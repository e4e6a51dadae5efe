/*
 * Sort key that orders folders by name, ignoring letter case.
 */
package com.peltalio.app

internal object FolderNameKey : (FolderInfo) -> Comparable<*> {
    override fun invoke(it: FolderInfo): Comparable<*> = it.name.lowercase()
}
