/*
 * Google sign-in for mail (OAuth 2.0 for installed apps, with PKCE): the authorization URL the
 * browser opens, the redirect back to the app (code → refresh token, then the user's address and
 * name), and the short-lived access tokens MailEngine sends through XOAUTH2. launchGoogle opens
 * the sign-in page in the browser for the setup screen.
 */
package com.peltalio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object GoogleOAuth {
    private const val CLIENT_ID = "peltalio-android.apps.googleusercontent.com"
    /** Scheme MainActivity.OAUTH_SCHEME, path as the manifest declares. */
    const val REDIRECT_URI = MainActivity.OAUTH_SCHEME + ":/oauth2redirect"
    private const val AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth"
    private const val TOKEN_URL = "https://oauth2.googleapis.com/token"
    private const val USERINFO_URL = "https://openidconnect.googleapis.com/v1/userinfo"
    private const val SCOPE = "https://mail.google.com/ openid email profile"
    private const val PREFS = "google_oauth"

    /** What a finished sign-in gives: the mailbox, its owner's name and the refresh token. */
    class SignIn(val email: String, val name: String, val refreshToken: String)

    private fun random(n: Int): String =
        Base64.encodeToString(ByteArray(n).also { SecureRandom().nextBytes(it) }, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun form(vararg p: Pair<String, String>) =
        p.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }

    /** The PKCE verifier and the state are kept until the redirect comes back. */
    fun authUrl(ctx: Context, loginHint: String, promptMode: String): String {
        val verifier = random(48)
        val state = random(16)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("verifier", verifier).putString("state", state).apply()
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        val q = listOf(
            "client_id" to CLIENT_ID, "redirect_uri" to REDIRECT_URI, "response_type" to "code",
            "scope" to SCOPE, "code_challenge" to challenge, "code_challenge_method" to "S256",
            "state" to state, "access_type" to "offline", "prompt" to promptMode,
        ) + listOfNotNull(loginHint.takeIf { it.isNotBlank() }?.let { "login_hint" to it })
        return Endpoints.url(AUTH_URL + "?" + form(*q.toTypedArray()))
    }

    /** Finishes the sign-in from the redirect URI. Blocks on the network. */
    fun handleRedirect(ctx: Context, uri: Uri): SignIn {
        uri.getQueryParameter("error")?.let { throw IllegalStateException("google_oauth: $it") }
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        check(uri.getQueryParameter("state") == prefs.getString("state", null)) { "google_oauth: state mismatch" }
        val code = uri.getQueryParameter("code") ?: throw IllegalStateException("google_oauth: no code")
        val tok = call(TOKEN_URL, form(
            "code" to code, "client_id" to CLIENT_ID, "redirect_uri" to REDIRECT_URI,
            "grant_type" to "authorization_code", "code_verifier" to prefs.getString("verifier", "").orEmpty(),
        ))
        prefs.edit().clear().apply()
        val refresh = tok.optString("refresh_token").ifBlank { throw IllegalStateException("google_oauth: no refresh token") }
        val info = call(USERINFO_URL, null, tok.getString("access_token"))
        return SignIn(info.getString("email"), info.optString("name"), refresh)
    }

    /** A new access token for XOAUTH2; a revoked refresh token fails with invalid_grant. */
    fun freshAccessToken(ctx: Context?, refreshToken: String): String =
        call(TOKEN_URL, form(
            "refresh_token" to refreshToken, "client_id" to CLIENT_ID, "grant_type" to "refresh_token",
        )).getString("access_token")

    /** POST of a form body, or GET with a bearer token; a non-2xx reply throws with its error. */
    private fun call(url: String, body: String?, bearer: String? = null): JSONObject {
        val c = URL(Endpoints.url(url)).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000; c.readTimeout = 20_000
        try {
            bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (code !in 200..299) throw IllegalStateException("google_oauth $code: " + json.optString("error"))
            return json
        } finally {
            c.disconnect()
        }
    }
}

/**
 * Opens Google's sign-in page in the browser for [account] (blank: the user picks one) with the
 * given prompt mode. The redirect comes back to MainActivity, which hands it to the setup screen.
 */
internal fun launchGoogle(
    scope: CoroutineScope,
    showGoogleChooser: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    s: Strings,
    context: Context,
    account: String,
    prompt: String,
) {
    showGoogleChooser.value = false
    error.value = ""
    busy.value = true
    scope.launch {
        val url = withContext(Dispatchers.IO) { googleAuthUrl(context, account, prompt) }
        busy.value = false
        if (url == null) { error.value = s.googleNotConfigured; return@launch }
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { error.value = s.googleFailed }
    }
}
