/*
 * Like ClearOauthRedirect, each call sets the activity's oauthRedirect to null and does nothing
 * else.
 */
package com.peltalio.app

@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "UNUSED_ANONYMOUS_PARAMETER")
internal class ClearOauthRedirectAlt(private val activity: MainActivity) : () -> Unit {
                override fun invoke() { activity.oauthRedirect = null }
            }
