/*
 * One shared instance serves every call, since it holds no state.
 */
package com.peltalio.app

/**
 * List item key: the message UID, regardless of position.
 */
internal object HeaderUidSelector : Function2<Int, MsgHeader, Long> {
    override fun invoke(
        index: Int,
        header: MsgHeader
    ): Long {
        // Because only the header is read, a header keeps the same key when it moves.
        return header.uid
    }
}
