/*
 * Sort key that orders folders by name, ignoring letter case.
 */
package com.peltalio.app

internal object FolderNameKey : (FolderInfo) -> Comparable<*> {
    override fun invoke(folder: FolderInfo): Comparable<*> = folder.name.lowercase()
}
