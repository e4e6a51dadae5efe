/*
 * Stand-in for the assistant server (not part of the app): what YoozAi posts to at
 * https://mail.example/api/v1/mail/yooz, JSON {mailbox, password, message, context}. Register it
 * on StubServer under HOST. The reply is computed from the request: it quotes the question, counts
 * its words and names the subject of the context. The error codes the client knows come from the
 * input too: no mailbox or password → not_connected, a mailbox in blocked → yooz_blocked, more than
 * dailyLimit questions from one mailbox → daily_limit, a question while another is being answered
 * → busy, an empty question → unavailable.
 */
package com.peltalio.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class YoozStub(private val dailyLimit: Int = 50, private val blocked: Set<String> = emptySet()) : (StubRequest) -> StubResponse {
    private val asked = ConcurrentHashMap<String, AtomicInteger>()
    private val inFlight = AtomicInteger()

    override fun invoke(req: StubRequest): StubResponse {
        if (req.method != "POST" || req.path != "/api/v1/mail/yooz") return error(404, "unavailable")
        val json = JSONObject(req.body)
        val mailbox = json.optString("mailbox").lowercase()
        val message = json.optString("message").trim()
        if (mailbox.isBlank() || json.optString("password").isBlank()) return error(401, "not_connected")
        if (mailbox in blocked) return error(403, "yooz_blocked")
        if (message.isBlank()) return error(400, "unavailable")
        if (asked.getOrPut(mailbox) { AtomicInteger() }.incrementAndGet() > dailyLimit) return error(429, "daily_limit")
        if (inFlight.incrementAndGet() > 1) { inFlight.decrementAndGet(); return error(503, "busy") }
        try {
            val words = message.split(Regex("\\s+")).size
            val subject = json.optString("context").lines().firstOrNull { it.startsWith("موضوع:") }?.substringAfter(":")?.trim()
            val reply = "«$message» ($words words)" + (subject?.let { " about «$it»" } ?: "")
            return StubResponse(200, JSONObject().put("reply", reply).toString())
        } finally {
            inFlight.decrementAndGet()
        }
    }

    private fun error(status: Int, code: String) = StubResponse(status, JSONObject().put("error", code).toString())

    companion object {
        /** The host of the written URL. */
        const val HOST = "mail.example"
    }
}
