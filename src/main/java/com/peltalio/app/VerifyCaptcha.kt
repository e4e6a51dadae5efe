/*
 * Submits a captcha answer with its elapsed time and move count on the IO dispatcher, then routes
 * the outcome into shared state: success ends the flow and passes the token on, while failure
 * shows an error.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun verifyCaptcha(
    onToken: (String) -> Unit,
    fa: Boolean,
    id: String,
    ans: String,
    elapsed: Long,
    mv: Int,
    state: MutableState<CaptchaState>,
    error: MutableState<String>,
    scope: CoroutineScope,
    answer: MutableState<String>,
    challenge: MutableState<CaptchaApi.Challenge?>,
    startedAt: MutableState<Long>
) {
    // Any thrown exception becomes null, which the code below treats as a connection failure.
    val r = withContext(Dispatchers.IO) {
        runCatching { CaptchaApi.verify(id, ans, elapsed, mv) }.getOrNull()
    }
    val token = r?.json?.optString("captcha_token").orEmpty()
    // A 200 reply with a blank or missing token still falls to the rejection branch.
    if (r?.http == 200 && token.isNotBlank()) {
        state.value = CaptchaState.DONE
        onToken(token)
    } else if (r == null) {
        state.value = CaptchaState.CHALLENGE
        error.value = if (fa) "ارتباط برقرار نشد؛ دوباره تلاش کنید" else "Connection failed; try again"
    } else {
        error.value = r.json.optString("error")
        // A rejected answer gets a fresh challenge rather than a retry.
        answer.value = ""
        challenge.value = loadChallenge()?.also { startedAt.value = System.currentTimeMillis() }
        state.value = if (challenge.value != null) CaptchaState.CHALLENGE else CaptchaState.IDLE
    }
}
