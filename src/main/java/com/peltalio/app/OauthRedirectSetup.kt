/*
 * Shows the setup screen when the activity holds an OAuth redirect; otherwise the view is
 * unchanged.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

class OauthRedirectSetup(
    private val activity: MainActivity,
    private val view: MutableState<View>,
) {
    suspend operator fun invoke() {
        if (activity.oauthRedirect != null) view.value = View.SETUP
    }
}
