/*
 * Drops every header sharing the given UID; others keep their order.
 */
package com.peltalio.app

internal class RemoveHeaderFilterA(private val header: MsgHeader) : (List<MsgHeader>) -> List<MsgHeader> {
    override fun invoke(list: List<MsgHeader>): List<MsgHeader> = list.filter { it.uid != header.uid }
}
