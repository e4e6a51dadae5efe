/*
 * Runs two Compose flows against DidamailSignupApi: a phone-verification dialog for mail.example
 * addresses and a multi-step signup screen. Each composable keeps its state in remembered mutable
 * state and starts network calls in a coroutine on Dispatchers.IO. Results are written back into
 * that state, which triggers recomposition. A reply counts as success only on HTTP 200, and a null
 * reply shows the generic setupFailed text. Signup moves FORM → SMS_CODE → EMAIL_CODE → DONE
 * through one step variable; going back from a code step returns to the form and forces a new
 * captcha.
 */
package com.peltalio.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks users of the mail.example domain once to verify a phone number.
 * Shown only when the server reports a pending prompt for [email]; hidden
 * for other addresses.
 */
@Composable
fun PhoneVerifyPrompt(email: String) {
    if (!email.lowercase().endsWith("@mail.example")) return
    val p = LocalPal.current
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // All dialog state is keyed on email, so a different address starts hidden, undismissed and
    // with empty fields.
    var show by remember(email) { mutableStateOf(false) }
    var dismissed by remember(email) { mutableStateOf(false) }
    var phone by remember(email) { mutableStateOf("") }
    var code by remember(email) { mutableStateOf("") }
    var sent by remember(email) { mutableStateOf(false) }
    var busy by remember(email) { mutableStateOf(false) }
    var error by remember(email) { mutableStateOf("") }

    // Runs once per email. Only a 200 reply whose JSON has prompt true opens the dialog; a null
    // reply, another status or a missing flag leaves it hidden and shows no error.
    LaunchedEffect(email) {
        val r = withContext(Dispatchers.IO) { runCatching { DidamailSignupApi.phoneStatus(email) }.getOrNull() }
        if (r != null && r.http == 200 && r.json.optBoolean("prompt")) show = true
    }
    // Dismissal lives only in remembered state and is never sent to the server.
    if (!show || dismissed) return

    Dialog(onDismissRequest = { dismissed = true }) {
        Column(
            Modifier.fillMaxWidth()
                .background(p.surface, RoundedCornerShape(20.dp))
                .padding(20.dp)
        ) {
            Txt(s.phoneVerifyTitle, 17, p.text, FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Txt(s.phoneVerifyBody, 14, p.sub)
            Spacer(Modifier.height(16.dp))
            // The phone field is replaced by the code field once sent is true, so the number
            // cannot be edited after a code was requested.
            if (!sent) {
                Field(phone, { phone = it }, s.phoneNumber, keyboard = KeyboardType.Phone)
            } else {
                Field(code, { code = it }, s.smsCode, keyboard = KeyboardType.Number)
            }
            if (error.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Txt(error, 13, p.danger)
            }
            Spacer(Modifier.height(18.dp))
            // Sending needs at least 10 digits once formatting is stripped: "+1 (555) 123-4567"
            // has 11 and qualifies. Verifying needs a code of exactly 6 characters, because this
            // field does not filter its input. Both buttons stay disabled while busy, which blocks
            // double taps.
            val canSend = if (!sent) !busy && phone.filter { it.isDigit() }.length >= 10 else !busy && code.length == 6
            Btn(if (sent) s.verify else s.sendCode, {
                // busy and error are set before the coroutine starts, so the button disables in
                // the same frame as the tap.
                busy = true; error = ""
                scope.launch {
                    if (!sent) {
                        val r = withContext(Dispatchers.IO) { runCatching { DidamailSignupApi.requestVerifyExisting(email, phone) }.getOrNull() }
                        when {
                            // A null reply shows the generic text. Any other non-200 reply shows
                            // the server's message, or its error field when the message is blank.
                            r == null -> error = s.setupFailed
                            r.http == 200 -> sent = true
                            else -> error = r.json.optString("message").ifBlank { r.json.optString("error") }
                        }
                    } else {
                        val r = withContext(Dispatchers.IO) { runCatching { DidamailSignupApi.verifyExisting(email, phone, code) }.getOrNull() }
                        when {
                            r == null -> error = s.setupFailed
                            // On success the dialog is hidden by clearing show rather than setting
                            // dismissed.
                            r.http == 200 -> show = false
                            else -> error = r.json.optString("message").ifBlank { r.json.optString("error") }
                        }
                    }
                    // busy is cleared after both branches and after errors, so the button becomes
                    // usable again for a retry.
                    busy = false
                }
            }, enabled = canSend, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            // Behaves like a tap outside the dialog: it only sets dismissed for the current
            // composition.
            Txt(s.later, 14, p.accent, FontWeight.Medium,
                align = TextAlign.Center, modifier = Modifier.fillMaxWidth()
                    .clickable { dismissed = true }.padding(vertical = 8.dp))
        }
    }
}

/** Signup form followed by the SMS and e-mail code steps. */
@Composable
fun SignupScreen(
    onBack: () -> Unit,
    onLoginExisting: (prefillEmail: String) -> Unit = {},
) {
    val p = LocalPal.current
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()

    // step picks which branch of the when below is drawn. The field values are kept outside it, so
    // they survive going back from a code step to the form.
    var step by remember { mutableStateOf(SignupStep.FORM) }
    var localpart by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var recovery by remember { mutableStateOf("") }
    var twofa by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    // One key per signup attempt, handed to the signup request; edited form data makes a new one.
    val idempotencyKey = remember(localpart, phone, password, name, recovery, twofa) { UUID.randomUUID().toString() }
    // Live availability of the chosen local part:
    // "" | checking | free | taken | short | error
    var addrState by remember { mutableStateOf("") }
    // Holds text only for the "error" state and is cleared at the start of every check, so a stale
    // message never outlives the local part it belonged to.
    var addrMsg by remember { mutableStateOf("") }

    // Server message, falling back to the error code, then to the general failure text.
    fun serverError(r: DidamailSignupApi.Reply): String {
        // For example, a body of {"error":"rate_limited"} with no message yields "rate_limited".
        return r.json.optString("message").ifBlank { r.json.optString("error") }.ifBlank { s.setupFailed }
    }

    // Debounced 500 ms; a newer local part cancels the running check.
    LaunchedEffect(localpart) {
        addrMsg = ""
        if (localpart.isBlank()) { addrState = ""; return@LaunchedEffect }
        // "ab" is marked short without any server call. "abc" shows checking and waits out the
        // debounce before asking the server.
        if (localpart.length < 3) { addrState = "short"; return@LaunchedEffect }
        addrState = "checking"
        delay(500L)
        val r = withContext(Dispatchers.IO) { runCatching { DidamailSignupApi.checkAddress(localpart) }.getOrNull() }
        when {
            // The available flag wins over the status code. A 200 reply without it counts as
            // taken, and any other status is an error that shows the server text.
            r == null -> { addrState = "error"; addrMsg = s.setupFailed }
            r.json.optBoolean("available") -> addrState = "free"
            r.http == 200 -> addrState = "taken"
            else -> { addrState = "error"; addrMsg = serverError(r) }
        }
    }

    // Latest token reported by the captcha challenge.
    var captchaToken by remember { mutableStateOf("") }
    var captchaReset by remember { mutableStateOf(0) }  // bumped to reload the captcha

    // System back and the top-bar arrow share these transitions. From DONE, back opens login
    // prefilled with the new local part instead of leaving through onBack.
    fun goBack() {
        when (step) {
            SignupStep.SMS_CODE, SignupStep.EMAIL_CODE -> {
                // Back to form. Captcha token is one-shot; force a fresh one.
                step = SignupStep.FORM
                error = ""
                captchaToken = ""
                // Changing captchaReset changes the key around CaptchaView, so the form recreates
                // the widget with a fresh challenge.
                captchaReset++
            }
            SignupStep.DONE -> onLoginExisting(localpart)
            else -> onBack()
        }
    }

    // Intercepts system back for as long as the screen is composed, so onBack is reached only from
    // the form step through goBack.
    BackHandler { goBack() }

    // imePadding sits before verticalScroll, so the scrollable area shrinks above the on-screen
    // keyboard and fields can be scrolled into view.
    Column(
        Modifier.fillMaxSize().background(p.bg)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 22.dp, vertical = 18.dp)
    ) {
        // Top bar — back + title.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            IconBtn(onClick = { goBack() }) { IcoBack(p.text, size = 24.dp, rtl = LocalRtl.current) }
            Spacer(Modifier.width(6.dp))
            Txt(s.signupTitle, 19, p.text, FontWeight.Bold)
        }
        Spacer(Modifier.height(14.dp))
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth()) { DmailLogo(72.dp) }
        Spacer(Modifier.height(8.dp))
        Txt("Dmail", 24, p.text, FontWeight.Bold, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(14.dp))

        when (step) {
            SignupStep.SMS_CODE, SignupStep.EMAIL_CODE -> {
                Txt(if (step == SignupStep.SMS_CODE) s.smsCode else s.emailCode, 15, p.text, FontWeight.Medium)
                Spacer(Modifier.height(12.dp))
                // Keeps only digits and at most six of them: pasting "12-34 567" gives "123456".
                // The enabled check below therefore passes only for six digits.
                Field(code, { v ->
                    code = v.filter { it.isDigit() }.take(6)
                }, if (step == SignupStep.SMS_CODE) s.smsCode else s.emailCode, keyboard = KeyboardType.Number)
                if (error.isNotBlank()) { Spacer(Modifier.height(10.dp)); Txt(error, 13, p.danger) }
                Spacer(Modifier.height(20.dp))
                Btn(s.verify, {
                    busy = true; error = ""
                    // The step is captured before launch, so the reply is handled for the step
                    // that sent the request.
                    val emailStep = step == SignupStep.EMAIL_CODE
                    scope.launch {
                        val r = withContext(Dispatchers.IO) {
                            runCatching { if (emailStep) DidamailSignupApi.verify2fa(phone, code)
                            else DidamailSignupApi.verify(phone, code) }.getOrNull()
                        }
                        when {
                            r == null -> error = s.setupFailed
                            r.http != 200 -> error = serverError(r)
                            // A verified e-mail code ends in DONE. A verified SMS code clears code
                            // and moves to the e-mail step, so the SMS digits are not carried into
                            // the new field.
                            emailStep -> step = SignupStep.DONE
                            else -> {
                                code = ""
                                step = SignupStep.EMAIL_CODE
                            }
                        }
                        busy = false
                    }
                }, enabled = !busy && code.length == 6, modifier = Modifier.fillMaxWidth())
            }
            SignupStep.DONE -> {
                // Shows the full new address built from the local part the user chose.
                Txt("$localpart@mail.example", 16, p.accent, FontWeight.Bold,
                    align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                Txt(s.signupDone, 14, p.sub,
                    align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(24.dp))
                Btn(s.backToSignIn, { onLoginExisting(localpart) }, modifier = Modifier.fillMaxWidth())
            }
            SignupStep.FORM -> {
                Txt(s.signupIntro, 13, p.sub)
                Spacer(Modifier.height(16.dp))
                Field(name, { name = it }, label = s.yourName)
                Spacer(Modifier.height(12.dp))
                // Keep only letters, digits and . _ -
                Field(localpart, { v ->
                    localpart = v.trim().lowercase().filter { it.isLetterOrDigit() || it in "._-" }
                }, label = s.chooseAddress)
                if (localpart.isNotBlank()) {
                    // Full address preview and live availability state.
                    Spacer(Modifier.height(6.dp))
                    Txt("$localpart@mail.example", 13, p.accent, FontWeight.Medium)
                    // The empty state draws nothing. "error" draws nothing either when no message
                    // was set.
                    when (addrState) {
                        "free" -> Txt("✓ ${s.addressFree}", 13, p.accent, FontWeight.Medium)
                        "taken" -> {
                            Txt(s.addressTaken, 13, p.danger, FontWeight.Medium)
                            Spacer(Modifier.height(6.dp))
                            // Lets a user who picked a taken address go to login with that local
                            // part prefilled.
                            Txt(s.takenLogin, 13, p.accent, FontWeight.Bold,
                                modifier = Modifier.clickable { onLoginExisting(localpart) }
                                    .padding(vertical = 4.dp))
                        }
                        "short" -> Txt(s.addressTooShort, 13, p.sub)
                        "error" -> if (addrMsg.isNotBlank()) Txt(addrMsg, 13, p.danger)
                        "checking" -> Txt(s.checkingAddress, 13, p.sub)
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The phone is stored trimmed but otherwise unformatted; only its digits are
                // counted by the validity check below.
                Field(phone, { phone = it.trim() }, label = s.phoneNumber,
                    keyboard = KeyboardType.Phone)
                Spacer(Modifier.height(12.dp))
                Field(password, { password = it }, label = s.password, password = true)
                Spacer(Modifier.height(12.dp))
                Field(confirm, { confirm = it }, label = s.confirmPassword, password = true)
                // Trimmed values are compared, unlike in formValid, so a trailing space alone does
                // not show the mismatch warning.
                if (confirm.isNotEmpty() && confirm.trim() != password.trim()) {
                    Spacer(Modifier.height(6.dp))
                    Txt(s.passwordMismatch, 13, p.danger)
                }
                Spacer(Modifier.height(12.dp))
                Field(recovery, { recovery = it.trim() }, label = s.recoveryEmail,
                    keyboard = KeyboardType.Email)
                Spacer(Modifier.height(8.dp))
                SwitchRow(s.twofaToggle, s.twofaNote, twofa, onChange = { twofa = it })
                if (notice.isNotBlank()) { Spacer(Modifier.height(10.dp)); Txt(notice, 13, p.accent) }
                if (error.isNotBlank()) { Spacer(Modifier.height(10.dp)); Txt(error, 13, p.danger) }

                Spacer(Modifier.height(16.dp))
                // Re-keyed on captchaReset so a fresh challenge loads.
                key(captchaReset) {
                    // Each token the widget reports replaces the previous one, and the send button
                    // reads whichever token is current.
                    CaptchaView(onToken = { captchaToken = it })
                }

                Spacer(Modifier.height(20.dp))
                val phoneDigits = phone.filter { it.isDigit() }
                val emailRe = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
                // addrState is reset on every change of localpart, so "free" always refers to the
                // current text. With twofa on, a valid recovery address becomes mandatory; with it
                // off, a blank recovery passes. Phone must have 10 to 15 digits, and the password
                // at least 8 characters once trimmed.
                val formValid = addrState == "free" &&
                    localpart.length >= 3 &&
                    phoneDigits.length in 10..15 &&
                    password.trim().length >= 8 &&
                    confirm == password &&
                    (recovery.isBlank() || emailRe.matches(recovery.trim())) &&
                    (!twofa || emailRe.matches(recovery.trim()))
                // The token is captured and then cleared before the request, so the button stays
                // disabled until the reloaded widget reports a new token. This holds even when the
                // request fails.
                Btn(
                    label = s.sendCode,
                    onClick = {
                        busy = true; error = ""; notice = ""
                        val capturedToken = captchaToken
                        // Captcha tokens are single-use; clear it and reload the widget.
                        captchaToken = ""; captchaReset++
                        scope.launch {
                            val r = withContext(Dispatchers.IO) {
                                // idempotencyKey stays the same while the form data does, so a
                                // retry after an error sends the same key.
                                runCatching { DidamailSignupApi.requestCode(
                                    localpart,
                                    phone,
                                    password,
                                    name,
                                    recovery,
                                    twofa,
                                    idempotencyKey,
                                    capturedToken,
                                ) }.getOrNull()
                            }
                            when {
                                r == null -> error = s.setupFailed
                                r.http == 200 -> {
                                    code = ""
                                    // code is cleared so the SMS field starts empty.
                                    step = SignupStep.SMS_CODE
                                }
                                else -> error = serverError(r)
                            }
                            // busy is reset after every outcome, so the user can correct the form
                            // and try again.
                            busy = false
                        }
                    },
                    enabled = !busy && captchaToken.isNotBlank() && formValid,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(14.dp))
                // Opens login prefilled with the current local part, which may still be blank.
                Txt(s.haveAccountLogin, 13, p.accent, FontWeight.Bold,
                    align = TextAlign.Center, modifier = Modifier.fillMaxWidth()
                        .clickable { onLoginExisting(localpart) }.padding(vertical = 6.dp))
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
