/*
 * Shows an address by its personal name when it is non-null, otherwise by the bare address; other
 * Address types use toString().
 */
package com.peltalio.app

import javax.mail.Address
import javax.mail.internet.InternetAddress

internal object ToHeaderAddressFormatter : (Address) -> CharSequence {
    override fun invoke(address: Address): CharSequence = ((address as? InternetAddress)?.let { a ->
        a.personal ?: a.address
    } ?: address.toString())
}
