/*
 * Adapts a per-item key function to lookup by index into items.
 */
package com.peltalio.app

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
