/*
 * Each call sets the activity's oauthRedirect to null, taking no arguments and returning nothing.
 */
package com.peltalio.app

internal class ClearOauthRedirect(private val activity: MainActivity) : () -> Unit {
                override fun invoke() { activity.oauthRedirect = null }
            }
