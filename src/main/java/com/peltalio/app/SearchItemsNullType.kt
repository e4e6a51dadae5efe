/*
 * Content type function that returns null for every item, whatever its value.
 */
package com.peltalio.app

data object SearchItemsNullType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
