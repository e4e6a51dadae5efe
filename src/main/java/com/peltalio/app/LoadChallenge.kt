/*
 * Fetches a new challenge and turns any exception into null.
 */
package com.peltalio.app

internal suspend fun loadChallenge(): CaptchaApi.Challenge? = runCatching {
    CaptchaApi.fetchChallenge()
}.getOrNull()
