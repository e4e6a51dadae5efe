/*
 * The app-lock gate: asks for the PIN and unlocks when its hash matches the one the security
 * settings stored in AppSettings.appLockPinHash.
 */
package com.peltalio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.security.MessageDigest

/** SHA-256 of the PIN in hex: what the security page stores and the gate compares. */
fun pinHash(pin: String): String =
    MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

@Composable
fun PinScreen(onUnlock: () -> Unit) {
    val pal = LocalPal.current
    val s = LocalStrings.current
    val ctx = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(pal.bg).padding(32.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IcoLock(pal.accent, 40.dp)
        Spacer(Modifier.height(16.dp))
        Txt(s.enterPin, 18, pal.text, FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Field(pin, { pin = it.filter { c -> c.isDigit() }; wrong = false }, keyboard = KeyboardType.NumberPassword, password = true)
        if (wrong) { Spacer(Modifier.height(8.dp)); Txt(s.wrongPin, 13, pal.danger) }
        Spacer(Modifier.height(16.dp))
        Btn(s.done, {
            // The stored hash is read at the moment of the tap, so a PIN changed meanwhile counts.
            if (pinHash(pin) == Store.loadSettings(ctx).appLockPinHash) onUnlock() else { wrong = true; pin = "" }
        }, enabled = pin.isNotEmpty(), modifier = Modifier.fillMaxWidth())
    }
}
