/*
 * Process-wide flag shared across threads through a volatile field.
 */
package com.peltalio.app

internal object YoozOrbShown { @Volatile var shown = false }
