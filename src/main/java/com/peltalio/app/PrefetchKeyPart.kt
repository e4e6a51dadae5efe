/*
 * Maps a header to its uid as text, in joinToString's transform shape.
 */
package com.peltalio.app

internal object PrefetchKeyPart : (MsgHeader) -> CharSequence {
    override operator fun invoke(header: MsgHeader): CharSequence = header.uid.toString()
}
