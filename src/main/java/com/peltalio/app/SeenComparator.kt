/*
 * Orders message headers by their seen field, in ascending natural order.
 */
package com.peltalio.app

internal class SeenComparator : Comparator<MsgHeader> {
    override fun compare(a: MsgHeader, b: MsgHeader) = compareValues(a.seen, b.seen)
}
