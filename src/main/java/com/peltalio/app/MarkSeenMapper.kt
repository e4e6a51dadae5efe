/*
 * Copies the list, setting seen only on headers whose UID matches; others stay unchanged.
 */
package com.peltalio.app

internal class MarkSeenMapper(private val header: MsgHeader, private val seen: Boolean) :
    (List<MsgHeader>) -> List<MsgHeader> {
    override fun invoke(list: List<MsgHeader>): List<MsgHeader> =
        list.map { if (it.uid == header.uid) it.copy(seen = seen) else it }
}
