/*
 * The one-time walkthrough laid over every screen on the first start: the logo, the welcome, the
 * tagline and the slogan, and a button that dismisses it for good.
 */
package com.peltalio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun IntroOverlay(onDone: () -> Unit) {
    val pal = LocalPal.current
    val s = LocalStrings.current
    // Taps on the overlay itself are swallowed, so nothing underneath reacts while it shows.
    Column(
        Modifier.fillMaxSize().background(pal.bg).clickable(remember { MutableInteractionSource() }, null) {}.padding(32.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DmailLogo(96.dp)
        Spacer(Modifier.height(24.dp))
        Txt(s.welcome, 24, pal.text, FontWeight.Bold, TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Txt(s.tagline, 15, pal.sub, align = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Txt(s.slogan, 14, pal.accent, align = TextAlign.Center)
        Spacer(Modifier.height(32.dp))
        Btn(s.done, onDone, modifier = Modifier.fillMaxWidth())
    }
}
