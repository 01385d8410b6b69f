/*
 * Keeps one event link per process: code, event name and roster, mirrored in the "event"
 * preferences. load restores them, link replaces them from the server's roster reply and saves
 * them, and unlink clears both. The roster is kept as raw JSON and parsed alike on load and link.
 */
package com.mivenix

import android.content.Context
import org.json.JSONArray

/**
 * Links this device to an event by its code. The event name and rider roster
 * fetched from the server are cached together with the code, so the link
 * survives restarts.
 */
object EventLink {
    data class WebRider(val token: String, val name: String, val number: Int, val bike: String)

    var code = ""; private set
    var name = ""; private set
    var riders = listOf<WebRider>(); private set

    val linked get() = code.isNotEmpty()

    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences("event", Context.MODE_PRIVATE)
        code = p.getString("code", "") ?: ""
        name = p.getString("name", "") ?: ""
        // A missing roster falls back to "[]", giving an empty list.
        riders = parse(JSONArray(p.getString("riders", "[]")))
    }

    private fun parse(a: JSONArray) = (0 until a.length()).map { j ->
        val o = a.getJSONObject(j)
        // A rider without a token makes getString throw, while the other fields default to empty
        // or 0.
        WebRider(o.getString("token"), o.optString("name"), o.optInt("number"), o.optString("bike"))
    }

    /** The roster rider with the given token, or null if there is none. */
    fun byToken(t: String) = riders.find { it.token == t }

    /** Looks the code up on the server and, if it answers ok, stores the
     *  event name and roster. [done] gets null on success, else an error. */
    fun link(ctx: Context, newCode: String, done: (error: String?) -> Unit) {
        // Input like " ab12 " is sent and stored as "AB12".
        val c = newCode.trim().uppercase()
        Web.async("/api.php?a=roster&code=${Web.enc(c)}") { r, err ->
            val j = r?.json
            // On any failure the existing link is left untouched.
            if (err != null || j == null || !j.optBoolean("ok")) {
                done(err ?: "Could not load the event"); return@async
            }
            code = c
            name = j.getJSONObject("event").optString("name")
            val arr = j.getJSONArray("riders")
            riders = parse(arr)
            ctx.getSharedPreferences("event", Context.MODE_PRIVATE).edit()
                .putString("code", code).putString("name", name)
                .putString("riders", arr.toString()).apply()
            done(null)
        }
    }

    fun unlink(ctx: Context) {
        // Memory and preferences are both cleared, so linked reads false and a later load restores
        // nothing.
        code = ""; name = ""; riders = emptyList()
        ctx.getSharedPreferences("event", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
