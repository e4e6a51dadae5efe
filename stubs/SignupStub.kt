/*
 * Stand-in for the signup backend that DidamailSignupApi calls (written host api.example, paths
 * /api/v1/signup/..., not part of the app). Addresses on the mail domain are free unless the mail
 * server (GreenMail) has the mailbox; /request-code needs a captcha token the captcha stand-in
 * accepted, honours the idempotency key and texts an SMS code; /verify checks it and sends the
 * e-mail code; /verify-2fa checks that and creates the mailbox on GreenMail. /phone-status asks
 * mailboxes with no verified phone to verify one (/request-verify-existing, /verify-existing).
 * Codes are printed ("[signup] ...") and readable through smsCode/emailCode. Errors answer
 * {"error": code, "message": text} as the app reads them.
 */
package com.peltalio.stubs

import com.icegreen.greenmail.util.GreenMail
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class SignupStub(private val captcha: CaptchaStub, private val greenMail: GreenMail, private val domain: String = "mail.example") {
    private class Pending(val address: String, val password: String, var emailCode: String? = null)

    private val rnd = SecureRandom()
    private val pending = ConcurrentHashMap<String, Pending>()          // phone digits → signup
    private val sms = ConcurrentHashMap<String, String>()               // phone digits → SMS code
    private val email = ConcurrentHashMap<String, String>()             // phone digits → e-mail code
    private val replies = ConcurrentHashMap<String, String>()           // idempotency key → reply
    private val verifiedPhone = ConcurrentHashMap<String, String>()     // address → phone digits

    /** The last SMS code texted to [phone] (any formatting). */
    fun smsCode(phone: String): String? = sms[digits(phone)]

    /** The last e-mail code sent for the signup of [phone]. */
    fun emailCode(phone: String): String? = email[digits(phone)]

    fun register(server: StubServer): SignupStub { server.register("api.example", ::handle); return this }

    private fun digits(s: String) = s.filter { it.isDigit() }
    private fun code() = (100000 + rnd.nextInt(900000)).toString()
    private fun ok(json: JSONObject = JSONObject()) = StubResponse(200, json.put("ok", true).toString())
    private fun fail(status: Int, error: String, message: String) =
        StubResponse(status, JSONObject().put("error", error).put("message", message).toString())
    private fun exists(address: String) = greenMail.userManager.getUserByEmail(address) != null

    fun handle(req: StubRequest): StubResponse {
        val b = JSONObject(req.body.ifBlank { "{}" })
        return when (req.path.removePrefix("/api/v1/signup")) {
            "/check-address" -> {
                val lp = b.optString("localpart").lowercase()
                if (lp.length < 3) fail(400, "invalid_localpart", "The email name needs at least 3 characters.")
                else StubResponse(200, JSONObject().put("available", !exists("$lp@$domain")).toString())
            }
            "/request-code" -> requestCode(b)
            "/verify" -> {
                val phone = digits(b.optString("phone"))
                val p = pending[phone]
                if (p == null || sms[phone] != b.optString("code")) fail(400, "invalid_code", "The code is not right.")
                else {
                    val c = code()
                    p.emailCode = c; email[phone] = c
                    println("[signup] e-mail code for ${p.address}: $c")
                    ok()
                }
            }
            "/verify-2fa" -> {
                val phone = digits(b.optString("phone"))
                val p = pending[phone]
                if (p?.emailCode == null || p.emailCode != b.optString("code")) fail(400, "invalid_code", "The code is not right.")
                else {
                    greenMail.setUser(p.address, p.address, p.password)
                    verifiedPhone[p.address] = phone
                    pending.remove(phone)
                    println("[signup] mailbox created: ${p.address}")
                    ok(JSONObject().put("address", p.address))
                }
            }
            "/phone-status" -> {
                val a = b.optString("address").lowercase()
                StubResponse(200, JSONObject().put("prompt", a.endsWith("@$domain") && exists(a) && !verifiedPhone.containsKey(a)).toString())
            }
            "/request-verify-existing" -> {
                val a = b.optString("address").lowercase()
                val phone = digits(b.optString("phone"))
                when {
                    !exists(a) -> fail(404, "unknown_address", "No such mailbox.")
                    phone.length !in 10..15 -> fail(400, "invalid_phone", "Enter a valid mobile number.")
                    else -> {
                        val c = code(); sms[phone] = c
                        println("[signup] SMS code for $phone ($a): $c")
                        ok()
                    }
                }
            }
            "/verify-existing" -> {
                val a = b.optString("address").lowercase()
                val phone = digits(b.optString("phone"))
                if (!exists(a) || sms[phone] != b.optString("code")) fail(400, "invalid_code", "The code is not right.")
                else { verifiedPhone[a] = phone; ok() }
            }
            else -> fail(404, "not_found", "Unknown path.")
        }
    }

    private fun requestCode(b: JSONObject): StubResponse {
        val lp = b.optString("localpart").lowercase()
        val phone = digits(b.optString("phone"))
        val key = b.optString("idempotency_key")
        // A key sent before gets the first reply again, whatever the request; no second SMS is sent.
        replies[key]?.let { return StubResponse(200, it) }
        val token = b.optString("captcha_token")
        return when {
            token.isBlank() -> fail(400, "captcha_required", "Solve the captcha first.")
            !captcha.redeem(token) -> fail(400, "captcha_invalid", "The captcha was not accepted; solve a new one.")
            lp.length < 3 -> fail(400, "invalid_localpart", "The email name needs at least 3 characters.")
            exists("$lp@$domain") -> fail(409, "address_taken", "This address is taken.")
            phone.length !in 10..15 -> fail(400, "invalid_phone", "Enter a valid mobile number.")
            b.optString("password").trim().length < 8 -> fail(400, "weak_password", "The password needs at least 8 characters.")
            else -> {
                pending[phone] = Pending("$lp@$domain", b.optString("password"))
                val c = code(); sms[phone] = c
                println("[signup] SMS code for $phone ($lp@$domain): $c")
                val reply = JSONObject().put("ok", true).put("address", "$lp@$domain").toString()
                if (key.isNotBlank()) replies[key] = reply
                StubResponse(200, reply)
            }
        }
    }
}
