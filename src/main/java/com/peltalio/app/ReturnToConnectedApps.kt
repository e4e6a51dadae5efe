/*
 * Back action for the top-level box. It sends an explicit intent with clear-top and single-top
 * flags to another app, clears grantToken and finishes the activity.
 */
package com.peltalio.app

import android.content.Intent
import androidx.compose.foundation.layout.BoxScope

    class ReturnToConnectedApps(private val boxScope: BoxScope, private val activity: MainActivity) : () -> Unit {
        // Returns to the companion app's connected-apps screen and closes this activity.
        override fun invoke() {
            val back = Intent("ir.didara.action.CONNECTED_APPS").apply { setPackage("com.didar.app"); addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
            // runCatching ensures that a missing target app or a refused launch still lets the
            // token clear and the activity finish.
            runCatching { activity.startActivity(back) }
            activity.grantToken = null
            activity.finish()
        }
    }
