/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.peltalio.app

internal object NoItemKey : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
