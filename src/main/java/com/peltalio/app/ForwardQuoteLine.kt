/*
 * Maps each line to itself prefixed with the quote marker and a space.
 */
package com.peltalio.app

object ForwardQuoteLine : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = "> $line"
}
