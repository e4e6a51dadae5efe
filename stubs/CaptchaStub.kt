/*
 * Stand-in for the captcha server that CaptchaApi calls (written host captcha.example, not part of
 * the app): GET /api/v1/challenge draws a random 5-character text into a PNG; POST /api/v1/verify
 * checks the answer (one try per challenge, case ignored) and makes the accepted challenge id a
 * captcha token, which the signup stand-in can redeem once. answerOf(id) gives a test or a person
 * the text of a challenge.
 */
package com.peltalio.stubs

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONObject

class CaptchaStub {
    private val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val rnd = SecureRandom()
    private val open = ConcurrentHashMap<String, String>()   // challenge id → text
    private val accepted = ConcurrentHashMap.newKeySet<String>()

    /** The text drawn for an open challenge. */
    fun answerOf(id: String): String? = open[id]

    /** The newest open challenge's text (what the image on screen shows). */
    @Volatile var lastText: String = ""
        private set

    /** True once for each accepted challenge id. */
    fun redeem(token: String): Boolean = accepted.remove(token)

    fun register(server: StubServer): CaptchaStub { server.register("captcha.example", ::handle); return this }

    fun handle(req: StubRequest): StubResponse = when (req.path) {
        "/api/v1/challenge" -> {
            val id = UUID.randomUUID().toString()
            val text = (1..5).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
            open[id] = text
            lastText = text
            println("[captcha] challenge $id: $text")
            StubResponse(200, JSONObject().put("id", id).put("image", Base64.getEncoder().encodeToString(draw(text))).toString())
        }
        "/api/v1/verify" -> {
            val b = JSONObject(req.body)
            val id = b.optString("id")
            // One try per challenge: a wrong answer uses it up and the client loads a new one.
            val text = open.remove(id)
            if (text != null && b.optString("answer").trim().equals(text, ignoreCase = true)) {
                accepted.add(id)
                StubResponse(200, JSONObject().put("captcha_token", id).toString())
            } else {
                StubResponse(400, JSONObject().put("error", if (text == null) "challenge_unknown" else "wrong_answer").toString())
            }
        }
        else -> StubResponse(404, """{"error":"not_found"}""")
    }

    /** 330×108 PNG: the text with each letter turned and shifted, over crossing lines. */
    private fun draw(text: String): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val img = BufferedImage(330, 108, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(240, 244, 250); g.fillRect(0, 0, 330, 108)
        g.stroke = BasicStroke(2f)
        repeat(6) {
            g.color = Color(rnd.nextInt(160), rnd.nextInt(160), rnd.nextInt(200))
            g.drawLine(rnd.nextInt(330), rnd.nextInt(108), rnd.nextInt(330), rnd.nextInt(108))
        }
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 54)
        text.forEachIndexed { i, c ->
            val t = g.transform
            g.translate(26.0 + i * 58, 76.0 + rnd.nextInt(14) - 7)
            g.rotate((rnd.nextDouble() - 0.5) * 0.6)
            g.color = Color(20 + rnd.nextInt(80), 40 + rnd.nextInt(80), 90 + rnd.nextInt(120))
            g.drawString(c.toString(), 0, 0)
            g.transform = t
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
