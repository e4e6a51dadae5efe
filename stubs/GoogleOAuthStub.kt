/*
 * Stand-in for Google sign-in as GoogleOAuth calls it (not part of the app): the authorization
 * page (accounts.google.com, answered at once with a redirect to the app's redirect URI for the
 * login_hint user or the first one), the token endpoint (oauth2.googleapis.com: code with PKCE
 * verifier → refresh token; refresh token → access token) and user info
 * (openidconnect.googleapis.com). A user's access token is made that mailbox's password on the
 * GreenMail server, which checks XOAUTH2 tokens as passwords.
 */
package com.peltalio.stubs

import com.icegreen.greenmail.util.GreenMail
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class GoogleOAuthStub(private val greenMail: GreenMail) {
    private class Grant(val email: String, val redirectUri: String, val challenge: String)

    private val users = LinkedHashMap<String, String>()                  // email → name
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, String>()      // refresh token → email
    private val accessTokens = ConcurrentHashMap<String, String>()       // email → access token

    /** A Google user who can sign in. */
    fun user(email: String, name: String): GoogleOAuthStub { users[email] = name; return this }

    fun register(server: StubServer): GoogleOAuthStub {
        server.register("accounts.google.com", ::authorize)
        server.register("oauth2.googleapis.com", ::token)
        server.register("openidconnect.googleapis.com", ::userinfo)
        return this
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun redirect(to: String) = StubResponse(302, ByteArray(0), "text/plain", to)

    private fun authorize(req: StubRequest): StubResponse {
        val q = req.query
        val back = q["redirect_uri"] ?: return StubResponse(400, """{"error":"invalid_request"}""")
        val state = enc(q["state"].orEmpty())
        val email = q["login_hint"]?.takeIf { it in users } ?: users.keys.firstOrNull()
        if (q["response_type"] != "code" || email == null) return redirect("$back?error=access_denied&state=$state")
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(email, back, q["code_challenge"].orEmpty())
        return redirect("$back?code=${enc(code)}&state=$state")
    }

    private fun token(req: StubRequest): StubResponse {
        val f = req.body.split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val email = when (f["grant_type"]) {
            "authorization_code" -> codes.remove(f["code"].orEmpty())?.takeIf { g ->
                val hash = MessageDigest.getInstance("SHA-256").digest(f["code_verifier"].orEmpty().toByteArray())
                g.redirectUri == f["redirect_uri"] && Base64.getUrlEncoder().withoutPadding().encodeToString(hash) == g.challenge
            }?.email
            "refresh_token" -> refreshTokens[f["refresh_token"].orEmpty()]
            else -> null
        } ?: return StubResponse(400, """{"error":"invalid_grant"}""")
        val access = accessTokens.getOrPut(email) { UUID.randomUUID().toString() }
        greenMail.setUser(email, email, access)
        val reply = JSONObject().put("access_token", access).put("expires_in", 3599).put("token_type", "Bearer")
        if (f["grant_type"] == "authorization_code") {
            val refresh = UUID.randomUUID().toString()
            refreshTokens[refresh] = email
            reply.put("refresh_token", refresh)
        }
        return StubResponse(200, reply.toString())
    }

    private fun userinfo(req: StubRequest): StubResponse {
        val access = req.headers["authorization"].orEmpty().removePrefix("Bearer ")
        val email = accessTokens.entries.firstOrNull { it.value == access }?.key
            ?: return StubResponse(401, """{"error":"invalid_token"}""")
        return StubResponse(200, JSONObject().put("sub", email.hashCode().toString()).put("email", email)
            .put("email_verified", true).put("name", users[email].orEmpty()).toString())
    }
}
