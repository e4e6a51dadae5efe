/*
 * Sort key that ranks folders by their role's index in order; unlisted roles get 99.
 */
package com.peltalio.app

internal class FolderOrderKey(private val order: List<String>) :
    (FolderInfo) -> Comparable<*> {
    override fun invoke(folder: FolderInfo): Comparable<*> =
        order.indexOf(folder.role).let { i -> if (i < 0) 99 else i }
}
