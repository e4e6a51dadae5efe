/*
 * Stand-in for the companion app's grant server that GrantApi calls (written host
 * chat-service.example, POST /api/v1/connected-apps/grant; not part of the app). issueToken plays
 * the companion app: it opens a grant request for one of its users and hands out the token the
 * app receives in its launching intent. A grant checks the mailbox password by an IMAP login to
 * the mail server (GreenMail), then links the mailbox to that user and spends the token. Errors
 * answer {"error": code} with the codes GrantApi knows: grant_token_invalid (unknown or spent
 * token), mailbox_mismatch (mailbox linked to another user), mailbox_password_invalid.
 */
package com.peltalio.stubs

import com.icegreen.greenmail.util.GreenMail
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.mail.AuthenticationFailedException
import javax.mail.Session
import org.json.JSONObject

class GrantStub(private val greenMail: GreenMail) {
    private val pending = ConcurrentHashMap<String, String>()  // token → companion user
    private val granted = ConcurrentHashMap<String, String>()  // spent token → mailbox
    private val linked = ConcurrentHashMap<String, String>()   // mailbox → companion user

    /** A new grant request of [user]; its token goes into the app's intent (MainActivity.EXTRA_GRANT_TOKEN). */
    fun issueToken(user: String = "companion-user"): String =
        UUID.randomUUID().toString().also { pending[it] = user; println("[grant] token for $user: $it") }

    /** The mailbox a token was granted for, null while it is pending or unknown. */
    fun grantedMailbox(token: String): String? = granted[token]

    fun register(server: StubServer): GrantStub { server.register("chat-service.example", ::handle); return this }

    private fun fail(status: Int, error: String) = StubResponse(status, JSONObject().put("error", error).toString())

    fun handle(req: StubRequest): StubResponse {
        if (req.method != "POST" || req.path != "/api/v1/connected-apps/grant") return fail(404, "not_found")
        val body = JSONObject(req.body)
        val token = body.optString("token")
        val email = body.optString("email").lowercase()
        val user = pending[token] ?: return fail(404, "grant_token_invalid")
        if (linked[email].let { it != null && it != user }) return fail(409, "mailbox_mismatch")
        if (!loginWorks(email, body.optString("password"))) return fail(401, "mailbox_password_invalid")
        if (pending.remove(token) == null) return fail(404, "grant_token_invalid")
        linked[email] = user
        granted[token] = email
        println("[grant] $email granted to $user")
        return StubResponse(200, JSONObject().put("ok", true).put("email", email).toString())
    }

    /** IMAP LOGIN on the mail server with the mailbox address as user name. */
    private fun loginWorks(email: String, password: String): Boolean {
        val store = Session.getInstance(Properties()).getStore("imap")
        return try {
            store.connect("127.0.0.1", greenMail.imap.port, email, password); true
        } catch (e: AuthenticationFailedException) {
            false
        } finally {
            runCatching { store.close() }
        }
    }
}
