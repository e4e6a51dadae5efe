/*
 * Sort key that ranks folders by their role's index in order; unlisted roles get 99.
 */
package com.peltalio.app

internal class FolderOrderKey(private val order: List<String>) :
    (FolderInfo) -> Comparable<*> {
    override fun invoke(it: FolderInfo): Comparable<*> =
        order.indexOf(it.role).let { i -> if (i < 0) 99 else i }
}
