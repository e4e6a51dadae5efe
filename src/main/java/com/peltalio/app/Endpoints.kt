/*
 * The one setting for the outside servers the app calls: with the system property
 * peltalio.endpoint set (e.g. http://127.0.0.1:8090), a written URL https://host/path?q is called
 * as <endpoint>/host/path?q instead, so the stand-ins on this machine answer. Unset, the written
 * URL is used as it is.
 */
package com.peltalio.app

import java.net.URI

object Endpoints {
    fun url(written: String): String {
        val base = System.getProperty("peltalio.endpoint")?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return written
        val u = URI(written)
        return base + "/" + u.host + u.rawPath + (u.rawQuery?.let { "?$it" } ?: "")
    }
}
