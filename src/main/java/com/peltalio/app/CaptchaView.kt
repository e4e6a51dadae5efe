/*
 * Shows a two-step captcha and reports success through onToken, calling CaptchaApi in background
 * coroutines. All progress lives in remembered Compose state: state selects what is drawn, and
 * challenge, answer and error carry data between the steps. The load() helper fetches an image and
 * moves the widget into CHALLENGE. The Verify button sends the typed answer, the elapsed time and
 * a move count to CaptchaApi.verifyAnswer, then either finishes with DONE or starts a new load.
 */
package com.peltalio.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Two-step captcha widget: a checkbox tap, then typing the characters read
// from a distorted image.
//
// State machine:  IDLE → tap "I'm not a robot" → LOADING → CHALLENGE
//   → type what you read → tap Verify → VERIFYING → DONE (token) | error+retry

private val DidaraBlue = Color(0xFF0174E9)

/**
 * On success onToken receives the challenge id itself, so the caller gets the same id the server
 * just accepted.
 */
@Composable
fun CaptchaView(onToken: (String) -> Unit, modifier: Modifier = Modifier) {
    val pal = LocalPal.current
    val rtl = LocalRtl.current
    val scope = rememberCoroutineScope()

    // Drives every branch below; each write triggers recomposition, so a state change is enough to
    // swap the visible controls.
    var state by remember { mutableStateOf(CaptchaState.IDLE) }
    var challenge by remember { mutableStateOf<CaptchaApi.Challenge?>(null) }
    var answer by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Timing + pointer-motion signals submitted with the answer.
    var startedAt by remember { mutableStateOf(0L) }
    // Counts Move events over the whole widget and is never reset, so it keeps growing across
    // reloads until the composable leaves composition.
    var moves by remember { mutableStateOf(0) }

    // Clears the old answer and error at once, then fetches asynchronously. Because the clear
    // happens before the coroutine runs, a caller may set error right after calling load() and the
    // message will stay visible.
    fun load() {
        state = CaptchaState.LOADING
        error = ""
        answer = ""
        scope.launch {
            // Fetch off the main thread.
            val ch = withContext(Dispatchers.IO) { loadChallenge() }
            // A null result or a blank id counts as failure and drops back to IDLE, which turns
            // the checkbox clickable again so the user can retry.
            if (ch != null && ch.id.isNotBlank()) {
                challenge = ch
                // The timer restarts only once a usable image has arrived, so the reported
                // duration covers reading and typing, not network time.
                startedAt = System.currentTimeMillis()
                state = CaptchaState.CHALLENGE
            } else {
                state = CaptchaState.IDLE
                error = if (rtl) "تصویر کپچا نیامد؛ دوباره بزنید" else "Captcha image failed; tap again"
            }
        }
    }

    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(pal.surface2)
            .border(1.dp, pal.divider, RoundedCornerShape(16.dp))
            // Count pointer movement across the whole widget.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Move) moves++
                    }
                }
            }
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // ── The "verify" row ──────
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val isDone = state == CaptchaState.DONE
            Box(
                Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isDone) DidaraBlue else pal.surface)
                    .border(2.dp, if (state == CaptchaState.IDLE) pal.faint else DidaraBlue, RoundedCornerShape(8.dp))
                    .clickable(enabled = state == CaptchaState.IDLE) {
                        startedAt = System.currentTimeMillis()
                        load()
                    },
                contentAlignment = Alignment.Center
            ) {
                // The small filled square marks every in-progress state: LOADING, CHALLENGE and
                // VERIFYING. IDLE shows an empty box.
                when (state) {
                    CaptchaState.DONE -> Canvas(Modifier.size(18.dp)) { drawCaptchaIcon() }
                    CaptchaState.IDLE -> {}
                    else -> Box(
                        Modifier.size(12.dp).clip(RoundedCornerShape(4.dp)).background(DidaraBlue)
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Txt(if (rtl) "من ربات نیستم" else "I'm not a robot", 15, pal.text, FontWeight.Medium)
                // LOADING and VERIFYING share one status line. CHALLENGE falls into the default
                // text, alongside IDLE.
                Txt(when (state) {
                    CaptchaState.DONE -> if (rtl) "تأیید شد" else "Verified"
                    CaptchaState.LOADING, CaptchaState.VERIFYING -> if (rtl) "در حال بررسی…" else "Checking…"
                    else -> if (rtl) "برای ادامه این گزینه را بزنید" else "Tap to continue"
                }, 12, if (state == CaptchaState.DONE) DidaraBlue else pal.sub)
            }
            // Small brand mark at the end of the row.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                DmailLogo(size = 30.dp)
                Txt("Dmail", 10, pal.sub, FontWeight.Medium)
            }
        }

        // ── The distorted image + typing field (once verify is tapped) ────────
        if (state == CaptchaState.CHALLENGE || state == CaptchaState.VERIFYING) {
            // Copying challenge into a local val allows the null check to smart-cast, and it fixes
            // which challenge the Verify handler below refers to.
            val ch = challenge
            if (ch != null) {
                Spacer(Modifier.height(12.dp))
                // FillBounds stretches the bitmap to exactly the box size set by aspectRatio,
                // whatever the bitmap's own proportions.
                Image(
                    bitmap = ch.image,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3.0555556f)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.FillBounds
                )
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                    Box(Modifier.weight(1f)) {
                        // Input is uppercased, then cut to five characters; typing "ab3cd9" leaves
                        // "AB3CD".
                        Field(
                            value = answer,
                            onChange = { answer = it.uppercase().take(5) },
                            placeholder = if (rtl) "حروف و عددهای تصویر" else "Characters in the image",
                            keyboard = KeyboardType.Ascii
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Regenerate — fetches a fresh image.
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(pal.surface)
                            .border(1.dp, pal.divider, RoundedCornerShape(12.dp))
                            .clickable(enabled = state == CaptchaState.CHALLENGE) {
                                load()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        IcoRefresh(DidaraBlue, 22.dp)
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Exactly five characters are required, which matches the cap in onChange, and
                // Verify is disabled in every other state.
                val canVerify = state == CaptchaState.CHALLENGE && answer.length == 5
                Btn(
                    if (rtl) "تأیید" else "Verify",
                    onClick = {
                        state = CaptchaState.VERIFYING
                        error = ""
                        val took = System.currentTimeMillis() - startedAt
                        val id = ch.id
                        val ans = answer
                        val mv = moves
                        scope.launch {
                            val ok = withContext(Dispatchers.IO) { CaptchaApi.verifyAnswer(id, ans, took, mv) }
                            if (ok) {
                                state = CaptchaState.DONE
                                onToken(id)
                            } else {
                                // load() runs first because it clears error. Setting the message
                                // afterwards keeps it on screen while the new image loads; if that
                                // fetch then fails, its own message replaces this one.
                                load()
                                error = if (rtl) "اشتباه بود؛ کپچای تازه‌ای می‌آید" else "Wrong; loading a fresh one"
                            }
                        }
                    },
                    enabled = canVerify,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // Error text is independent of state, so it can appear under IDLE after a failed fetch or
        // under LOADING after a wrong answer.
        if (error.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Txt(error, 13, pal.danger)
        }
    }
}
