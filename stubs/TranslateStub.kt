/*
 * Stand-in for the translation endpoint Translator calls (translate.googleapis.com
 * /translate_a/single, client=gtx). It answers in that endpoint's nested-array shape,
 * [[["translation","source",null,null,1], ...], null, "auto"], one segment per line of q, and
 * "translates" each line by putting the target language in front of it: "[fa] Hello". Register it
 * on StubServer under HOST.
 */
package com.peltalio.stubs

import org.json.JSONArray
import org.json.JSONObject

object TranslateStub : (StubRequest) -> StubResponse {
    const val HOST = "translate.googleapis.com"

    /** The stand-in's translation of one line into [target]. */
    fun translated(line: String, target: String) = "[$target] $line"

    override fun invoke(req: StubRequest): StubResponse {
        val q = req.query["q"].orEmpty()
        val target = req.query["tl"].orEmpty()
        val segments = JSONArray()
        // Each line keeps its line break, so the joined translation has the source's lines.
        q.split(Regex("(?<=\n)")).filter { it.isNotEmpty() }.forEach { line ->
            segments.put(JSONArray().put(translated(line, target)).put(line).put(JSONObject.NULL).put(JSONObject.NULL).put(1))
        }
        return StubResponse(200, JSONArray().put(segments).put(JSONObject.NULL).put("auto").toString())
    }
}
