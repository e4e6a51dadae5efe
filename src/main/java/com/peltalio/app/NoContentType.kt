/*
 * Content-type function that returns null for every item, whatever it is given.
 */
package com.peltalio.app

internal object NoContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
