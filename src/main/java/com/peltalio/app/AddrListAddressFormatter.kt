/*
 * Formats an address for a list: an InternetAddress with a non-blank personal name becomes "Name
 * <address>", otherwise just the address.
 */
package com.peltalio.app

import javax.mail.Address
import javax.mail.internet.InternetAddress

internal object AddrListAddressFormatter : (Address) -> CharSequence {
    override fun invoke(address: Address): CharSequence {
        val ia = address as? InternetAddress
        val s: String? = if (ia != null) {
            val p = ia.personal
            if (!p.isNullOrBlank()) "${p} <${ia.address}>" else ia.address
        } else null
        // Address types other than InternetAddress fall back to their own toString().
        return s ?: address.toString()
    }
}
