/*
 * Adapts a per-item content-type function to lookup by index into items.
 */
package com.peltalio.app

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
