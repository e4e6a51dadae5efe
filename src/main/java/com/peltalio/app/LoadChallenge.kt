/*
 * Fetches a new challenge and turns any exception into null.
 */
package com.peltalio.app

private suspend fun loadChallenge(): CaptchaApi.Challenge? = runCatching {
    CaptchaApi.fetchChallenge()
}.getOrNull()
