/*
 * Drops every header whose uid equals the held header's uid, keeping order.
 */
package com.peltalio.app

internal class OtherHeadersFilter(
    private val h: MsgHeader,
) : (List<MsgHeader>) -> List<MsgHeader> {
    override fun invoke(list: List<MsgHeader>): List<MsgHeader> = list.filter { it.uid != h.uid }
}
