/*
 * HTML mail helpers: tells HTML from plain text, turns HTML into readable plain text (for
 * previews, quotes and translation), and wraps a body into a full document for the WebView with
 * the given CSS.
 */
package com.peltalio.app.core

object HtmlMail {
    private val tagLike = Regex("""(?is)<\s*(html|head|body|div|p|br|table|span|a|img|font|b|i|u|strong|em|ul|ol|li|h[1-6]|center|style|meta|!doctype)\b[^>]*>""")

    /** True when the text carries HTML markup, not just a stray angle bracket. */
    fun looksLikeHtml(s: String): Boolean = tagLike.containsMatchIn(s)

    private val entities = mapOf("nbsp" to " ", "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "zwnj" to "\u200C")

    /** Drops head, style and script, turns block ends into line breaks, decodes entities. */
    fun htmlToText(html: String): String {
        var s = html
            .replace(Regex("""(?is)<(head|style|script|title)\b.*?</\1\s*>"""), "")
            .replace(Regex("""(?is)<!--.*?-->"""), "")
            .replace(Regex("""(?i)<br\s*/?>"""), "\n")
            .replace(Regex("""(?i)</(p|div|tr|h[1-6]|li|blockquote|table)\s*>"""), "\n")
            .replace(Regex("""(?i)<li\b[^>]*>"""), "• ")
            .replace(Regex("""(?s)<[^>]*>"""), "")
        s = Regex("""&(#x?[0-9a-fA-F]+|[a-zA-Z]+);""").replace(s) { m ->
            val e = m.groupValues[1]
            when {
                e.startsWith("#x", true) -> e.drop(2).toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: m.value
                e.startsWith("#") -> e.drop(1).toIntOrNull()?.let { String(Character.toChars(it)) } ?: m.value
                else -> entities[e.lowercase()] ?: m.value
            }
        }
        return s.lines().joinToString("\n") { it.replace(Regex("""[ \t\u00A0]+"""), " ").trim() }
            .replace(Regex("""\n{3,}"""), "\n\n").trim()
    }

    /** A whole document: the body (or the given document) with a viewport and the CSS in its head. */
    fun wrap(html: String, css: String): String {
        val head = """<meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"><style>$css</style>"""
        val at = Regex("""(?i)<head\b[^>]*>""").find(html)?.let { it.range.last + 1 to head }
            ?: Regex("""(?i)<html\b[^>]*>""").find(html)?.let { it.range.last + 1 to "<head>$head</head>" }
            ?: return "<!DOCTYPE html><html><head>$head</head><body>$html</body></html>"
        return html.substring(0, at.first) + at.second + html.substring(at.first)
    }
}
