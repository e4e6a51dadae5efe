/*
 * Maps each line to itself prefixed with the quote marker and a space.
 */
package com.peltalio.app

object QuoteLine : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = "> $line"
}
