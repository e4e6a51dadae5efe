/*
 * Maps a message header to its uid, which serves as the item's key.
 */
package com.peltalio.app

internal data object SearchUidKey : (MsgHeader) -> Long {
    operator override fun invoke(header: MsgHeader): Long = header.uid
}
