/*
 * Sends JSON requests over HttpURLConnection to one base address. A request without a body
 * is sent with the connection's default method, and one with a body is a JSON POST; the result
 * holds the status code and the parsed body. The async variant runs requests one at a time on a
 * single background thread and passes the outcome back on the main thread. Small helpers encode
 * query values and pull a hex token out of scanned QR text.
 */
package com.mivenix

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/** HTTP client: async JSON-in/JSON-out against the server APIs. */
object Web {
    /** The event server; the JVM system property mivenix.web points it elsewhere (stubs/). */
    val BASE: String get() = System.getProperty("mivenix.web") ?: "https://moto.example"
    /**
     * Lazy, so the main Looper is looked up on first use.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }
    /**
     * A single thread, so async requests run one at a time in submission order.
     */
    private val exec = Executors.newSingleThreadExecutor()

    /**
     * json is null when the response body is not a JSON object.
     */
    class HttpResult(val code: Int, val json: JSONObject?)

    /** Blocking request; call from background only. */
    fun request(path: String, body: JSONObject? = null): HttpResult {
        val con = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 10000
            con.readTimeout = 15000
            con.setRequestProperty("User-Agent", "GPS-Timer-App")
            con.setRequestProperty("Accept", "application/json")
            if (body != null) {
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = con.responseCode
            // Status 400 and above reads the error stream, which can be null and then yields empty
            // text.
            val stream = if (code < 400) con.inputStream else con.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val json = try { JSONObject(text) } catch (_: Exception) { null }
            return HttpResult(code, json)
        } finally {
            // Runs on every path, including when an exception propagates to the caller.
            con.disconnect()
        }
    }

    /** Runs request() off-thread and posts done(result, error) back on the main thread. */
    fun async(path: String, body: JSONObject? = null,
              done: (HttpResult?, String?) -> Unit) {
        exec.execute {
            // Any exception turns into a null result, reported as a connection failure.
            val res = try { request(path, body) } catch (e: Exception) { null }
            main.post {
                when {
                    res == null -> done(null, "No connection to $BASE")
                    // Prefers the server's "error" field; if it is missing or empty, falls back to
                    // "Server error" plus the code.
                    res.code >= 400 -> done(res, res.json?.optString("error")
                        ?.ifEmpty { null } ?: "Server error ${res.code}")
                    else -> done(res, null)
                }
            }
        }
    }

    fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Extracts the t= token from a QR link, or accepts a bare hex token. */
    fun tokenFromQr(text: String): String? {
        // Example: "...?x=1&t=ABCDEF12" returns "abcdef12"; find accepts extra text around the
        // parameter.
        Regex("""[?&]t=([0-9a-fA-F]{8,64})""").find(text)?.let {
            return it.groupValues[1].lowercase()
        }
        val hex = text.trim()
        // Without a t= parameter, the whole trimmed text must be 8 to 64 hex digits.
        if (Regex("""[0-9a-fA-F]{8,64}""").matches(hex)) return hex.lowercase()
        return null
    }
}
