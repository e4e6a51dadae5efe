/*
 * Filters out headers with matching UID; an absent UID changes nothing.
 */
package com.peltalio.app

internal class RemoveHeaderFilterB(private val header: MsgHeader) : (List<MsgHeader>) -> List<MsgHeader> {
    override fun invoke(list: List<MsgHeader>): List<MsgHeader> = list.filter { it.uid != header.uid }
}
