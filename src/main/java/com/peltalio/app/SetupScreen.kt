/*
 * The account setup screen: e-mail and password (servers found by Autoconfig) or manual IMAP/SMTP
 * settings, submitted through setupScreenSubmit; Google sign-in through a chooser of the phone's
 * Google accounts and the browser, finished here when MainActivity hands over the redirect; and
 * the way into the signup flow for a new mailbox. onSkip is null when there is no account to go
 * back to; onBack clears the handled redirect.
 */
package com.peltalio.app

import android.accounts.AccountManager
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun SetupScreen(
    onSetup: (Account) -> Unit,
    onSkip: (() -> Unit)? = null,
    oauthRedirect: Uri? = null,
    onBack: () -> Unit,
) {
    val p = LocalPal.current
    val s = LocalStrings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val email = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val manual = remember { mutableStateOf(false) }
    val iHost = remember { mutableStateOf("") }
    // Manual setup starts at IMAP 993 and SMTP 465, both with SSL; the port fields keep only
    // digits, so they can become empty.
    val iPort = remember { mutableStateOf("993") }
    val iSec = remember { mutableStateOf(SecType.SSL) }
    val sHost = remember { mutableStateOf("") }
    val sPort = remember { mutableStateOf("465") }
    val sSec = remember { mutableStateOf(SecType.SSL) }
    val user = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val help = remember { mutableStateOf(false) }
    val showGoogleChooser = remember { mutableStateOf(false) }
    // While set, SignupScreen replaces the whole form.
    var signup by remember { mutableStateOf(false) }
    // Set when the signup flow sends the user here to sign in to the mailbox just made.
    var existing by remember { mutableStateOf(false) }
    // Back from the system add-account screen: show the chooser again with the new account.
    val addAccountLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Called whatever the add-account screen returns, even when it was cancelled.
        showGoogleChooser.value = true
    }

    // The Google redirect: finish the sign-in, store the account as a manual one is stored, then
    // clear the redirect.
    LaunchedEffect(oauthRedirect) {
        // A null redirect does nothing; a new redirect uri restarts the effect.
        val uri = oauthRedirect ?: return@LaunchedEffect
        busy.value = true; error.value = ""
        val r = fetchGoogleAccount(context, uri, name)
        busy.value = false
        // Called before the result is checked, on success and on failure alike, so the same
        // redirect is handled only once; the restarted effect then returns at its first line.
        onBack()
        r.onSuccess { (acc, token) ->
            val stored = Store.addOrUpdateAccount(context, acc, token)
            scheduleSync(context)
            restartPush(context)
            onSetup(stored)
        }.onFailure { error.value = s.googleFailed }
    }

    if (signup) {
        // The early return means nothing below is composed during signup, including the back
        // handler and the Google chooser. A blank localpart leaves the e-mail field unchanged;
        // either way the form returns in existing-login mode.
        SignupScreen(
            onBack = { signup = false },
            onLoginExisting = { localpart ->
                if (localpart.isNotBlank()) email.value = "$localpart@mail.example"
                existing = true
                signup = false
            },
        )
        return
    }

    // Back leaves the sign-in to an existing mailbox first, then skips to the list when allowed.
    val back: (() -> Unit)? = if (existing) ({ existing = false }) else onSkip
    // In existing-login mode, back only leaves that mode. Otherwise it calls onSkip. When onSkip
    // is null the handler is disabled and the system handles back, so SetupScreenNoop is passed
    // only while disabled.
    BackHandler(enabled = back != null, onBack = back ?: SetupScreenNoop)

    Column(
        Modifier.fillMaxSize().background(p.bg)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 22.dp, vertical = 18.dp)
    ) {
        if (back != null) {
            // The back arrow appears exactly when the back handler is enabled, and it runs the
            // same action.
            IconBtn(onClick = back) { IcoBack(p.text, size = 24.dp, rtl = LocalRtl.current) }
        }
        Spacer(Modifier.height(10.dp))
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth()) { DmailLogo(72.dp) }
        Spacer(Modifier.height(12.dp))
        Txt(if (existing) s.existingLogin else s.welcome, 22, p.text, FontWeight.Bold,
            align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Txt(if (existing) s.existingLoginHint else s.setupIntro, 14, p.sub,
            align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(20.dp))

        // Existing-login mode hides Google sign-in, as it hides the create-account section below.
        if (!existing) {
            Btn(s.googleSignIn, { showGoogleChooser.value = true }, primary = false,
                enabled = !busy.value, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
            Txt(s.googleSignInHint, 12, p.sub)
            Spacer(Modifier.height(14.dp))
            Txt(s.orDivider, 13, p.faint, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(14.dp))
        }

        // Trimmed on every edit, so spaces can never be entered; the host and username fields
        // below do the same.
        Field(email.value, { email.value = it.trim() }, s.emailAddress, keyboard = KeyboardType.Email)
        Spacer(Modifier.height(12.dp))
        Field(pw.value, { pw.value = it }, s.password, password = true)
        Spacer(Modifier.height(12.dp))
        Field(name.value, { name.value = it }, s.yourName)
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth()) {
            Txt(s.manualSetup, 13, p.accent, FontWeight.Medium,
                modifier = Modifier.clickable { manual.value = !manual.value }.padding(vertical = 6.dp))
            Spacer(Modifier.weight(1f))
            Txt(s.appPasswordHint, 13, p.accent,
                modifier = Modifier.clickable { help.value = !help.value }.padding(vertical = 6.dp))
        }

        if (manual.value) {
            Spacer(Modifier.height(10.dp))
            Txt(s.imapServer, 14, p.text, FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Field(iHost.value, { iHost.value = it.trim() }, s.host, keyboard = KeyboardType.Uri)
            Spacer(Modifier.height(8.dp))
            Field(iPort.value, { iPort.value = it.filter { c -> c.isDigit() } }, s.port, keyboard = KeyboardType.Number)
            Spacer(Modifier.height(8.dp))
            Txt(s.security, 12, p.sub)
            Spacer(Modifier.height(4.dp))
            SecPicker(iSec.value) { iSec.value = it }
            Spacer(Modifier.height(14.dp))
            Txt(s.smtpServer, 14, p.text, FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Field(sHost.value, { sHost.value = it.trim() }, s.host, keyboard = KeyboardType.Uri)
            Spacer(Modifier.height(8.dp))
            Field(sPort.value, { sPort.value = it.filter { c -> c.isDigit() } }, s.port, keyboard = KeyboardType.Number)
            Spacer(Modifier.height(8.dp))
            Txt(s.security, 12, p.sub)
            Spacer(Modifier.height(4.dp))
            SecPicker(sSec.value) { sSec.value = it }
            Spacer(Modifier.height(14.dp))
            // When the username is blank, its placeholder shows the e-mail address, or the
            // username label when that is blank too.
            Field(user.value, { user.value = it.trim() }, s.username, placeholder = email.value.ifBlank { s.username })
        }

        // Only the latest error is shown; each submit and each Google redirect clears it first.
        if (error.value.isNotBlank()) { Spacer(Modifier.height(12.dp)); Txt(error.value, 13, p.danger) }
        if (help.value) {
            Spacer(Modifier.height(12.dp))
            Txt(s.appPasswordHelp, 13, p.sub)
            // The app-passwords link is offered only for addresses Autoconfig treats as Gmail;
            // runCatching ignores a failure to open the browser.
            if (Autoconfig.isGmail(email.value)) {
                Txt(s.openAppPasswords, 13, p.accent, FontWeight.Medium,
                    modifier = Modifier.clickable {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse(Endpoints.url("https://myaccount.google.com/apppasswords"))))
                        }
                    }.padding(vertical = 6.dp))
            }
        }

        Spacer(Modifier.height(18.dp))
        // The label is chosen in order: connecting while busy, test and save in manual mode, sign
        // in otherwise.
        Btn(
            label = when { busy.value -> s.connecting; manual.value -> s.testAndSave; else -> s.signIn },
            onClick = {
                busy.value = true; error.value = ""; help.value = false
                scope.launch {
                    // busy, error and help were already reset in the click, before the launch;
                    // setupScreenSubmit receives those states and the form's other fields, and the
                    // button stays disabled while busy or while the e-mail or password is blank,
                    // in both modes.
                    setupScreenSubmit(manual, iHost, iPort, iSec, sHost, sPort, sSec, user,
                        email, name, pw, busy, context, onSetup, s, error, help)
                }
            },
            enabled = !busy.value && email.value.isNotBlank() && pw.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        )

        if (!existing) {
            Spacer(Modifier.height(24.dp))
            Divider()
            Spacer(Modifier.height(16.dp))
            Txt(s.createDmail, 13, p.sub, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            Btn(s.createAccountBtn, { signup = true }, primary = false, modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(24.dp))
    }

    if (showGoogleChooser.value) {
        Dialog(onDismissRequest = { showGoogleChooser.value = false }) {
            // Read each time the chooser opens, so an account added meanwhile shows up.
            val phoneAccounts = remember { AccountManager.get(context).getAccountsByType("com.google").map { it.name } }
            Column(
                Modifier.fillMaxWidth()
                    .background(p.surface, RoundedCornerShape(20.dp))
                    .padding(vertical = 18.dp)
            ) {
                Txt(s.googleChooseTitle, 17, p.text, FontWeight.Bold, modifier = Modifier.padding(horizontal = 18.dp))
                Spacer(Modifier.height(8.dp))
                Txt(if (phoneAccounts.isEmpty()) s.googleNoPhoneAccounts else s.googleChooseHint, 13, p.sub,
                    modifier = Modifier.padding(horizontal = 18.dp))
                // Each Google account on the phone gets a row whose action starts consent for that
                // account name.
                phoneAccounts.forEach { acc ->
                    NavRow(acc, icon = { AvatarCircle(acc, 32) },
                        onClick = googleConsentAction(acc, scope, showGoogleChooser, busy, error, s, context))
                }
                Divider()
                // Both of these rows are shown even when the phone has no Google account; adding a
                // new one goes through addAccountLauncher, whose result reopens this chooser.
                NavRow(s.googleAddExisting, onClick = googleSelectAction(scope, showGoogleChooser, busy, error, s, context))
                NavRow(s.googleAddNew,
                    onClick = addGoogleAccountAction(showGoogleChooser, addAccountLauncher, scope, busy, error, s, context))
            }
        }
    }
}
