/*
 * Stores routes and race results as JSON files in the app's private files directory. Each record
 * gets its own file, named by its id, in a routes or results folder. Save methods build a
 * JSONObject with the private converters and overwrite the file. Load methods read the file back
 * with the matching parse function, so both sides must keep the same keys and array positions.
 * Listing reads every file in the folder, silently skips any that fail to parse, and returns the
 * newest first.
 */
package com.mivenix

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object Store {

    /**
     * Creates the folder on every call if it is absent, so save, load and delete can all assume it
     * exists; the result of mkdirs is ignored.
     */
    private fun dir(ctx: Context, name: String): File =
        File(ctx.filesDir, name).apply { mkdirs() }

    // ===== Route =====

    private fun latLonToJson(l: LatLon) = JSONArray().put(l.lat).put(l.lon)
    /**
     * Reads by position, so the array must be [lat, lon] as latLonToJson writes it; a shorter
     * array throws.
     */
    private fun jsonToLatLon(a: JSONArray) = LatLon(a.getDouble(0), a.getDouble(1))

    private fun latLonsToJson(l: List<LatLon>) =
        JSONArray().apply { l.forEach { put(latLonToJson(it)) } }

    private fun jsonToLatLons(a: JSONArray) =
        List(a.length()) { i -> jsonToLatLon(a.getJSONArray(i)) }

    /**
     * A null gate gives null, so callers leave the key out entirely instead of writing a JSON
     * null.
     */
    private fun gateToJson(g: Gate?): JSONObject? = g?.let {
        JSONObject()
            .put("a", latLonToJson(it.a))
            .put("b", latLonToJson(it.b))
            .put("dir", it.dir)
    }

    /**
     * A missing dir falls back to 0, but a missing a or b throws, which fails the whole route or
     * result parse.
     */
    private fun jsonToGate(o: JSONObject?): Gate? = o?.let {
        Gate(
            jsonToLatLon(it.getJSONArray("a")),
            jsonToLatLon(it.getJSONArray("b")),
            it.optInt("dir", 0)
        )
    }

    /**
     * Overwrites any file with the same id, so saving is also how an existing route is updated.
     */
    fun saveRoute(ctx: Context, r: Route) {
        val json = JSONObject()
            .put("id", r.id)
            .put("name", r.name)
            .put("created", r.created)
            .put("gateWidth", r.gateWidth)
            .put("points", latLonsToJson(r.points))
        gateToJson(r.start)?.let { json.put("start", it) }
        gateToJson(r.finish)?.let { json.put("finish", it) }
        // The id is the file name as given, so route and deleteRoute find this file only when
        // passed the same id string.
        File(dir(ctx, "routes"), "${r.id}.json").writeText(json.toString())
    }

    /**
     * id, name and points are required and throw when absent. gateWidth defaults to 30.0 and
     * created to 0, so a route without created sorts last in routes.
     */
    private fun parseRoute(o: JSONObject): Route = Route(
        id = o.getString("id"),
        name = o.getString("name"),
        points = jsonToLatLons(o.getJSONArray("points")).toMutableList(),
        start = jsonToGate(o.optJSONObject("start")),
        finish = jsonToGate(o.optJSONObject("finish")),
        gateWidth = o.optDouble("gateWidth", 30.0),
        created = o.optLong("created"),
    )

    /**
     * listFiles returns null when the folder can't be listed, and that case is treated as empty. A
     * file that fails to read or parse is dropped without any report.
     */
    fun routes(ctx: Context): List<Route> =
        (dir(ctx, "routes").listFiles() ?: emptyArray())
            .mapNotNull { runCatching { parseRoute(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.created }

    /**
     * Returns null both when the file is missing and when it can't be parsed.
     */
    fun route(ctx: Context, id: String): Route? =
        File(dir(ctx, "routes"), "$id.json")
            .takeIf { it.exists() }
            ?.let { runCatching { parseRoute(JSONObject(it.readText())) }.getOrNull() }

    /**
     * The boolean from delete is discarded, so an unknown id silently does nothing.
     */
    fun deleteRoute(ctx: Context, id: String) {
        File(dir(ctx, "routes"), "$id.json").delete()
    }

    // ===== RaceResult =====

    fun resultJson(r: RaceResult): JSONObject {
        // track points: [lat, lon, time, speed, acc]
        val track = JSONArray().apply {
            r.track.forEach {
                // parseResult reads these by index 0 to 4 and narrows speed and acc to Float, so
                // this order must stay in step with it.
                put(JSONArray().put(it.lat).put(it.lon).put(it.time).put(it.speed).put(it.acc))
            }
        }
        val tel = JSONArray().apply {
            r.tel.forEach {
                // Six values per row: tMs, lean, lonG, latG, yaw, speedKmh. parseResult reads them
                // back by the same positions.
                put(
                    JSONArray().put(it.tMs).put(it.lean).put(it.lonG)
                        .put(it.latG).put(it.yaw).put(it.speedKmh)
                )
            }
        }
        return JSONObject()
            .put("id", r.id)
            .put("routeId", r.routeId)
            .put("routeName", r.routeName)
            .put("contestant", r.contestant)
            .put("contact", r.contact)
            .put("startTime", r.startTime)
            .put("finishTime", r.finishTime)
            .put("track", track)
            .put("routePoints", latLonsToJson(r.routePoints))
            .put("trigger", r.trigger)
            .put("camFrameMs", r.camFrameMs)
            .put("syncErrMs", r.syncErrMs)
            .put("gates", r.gates)
            .put("tel", tel)
            .also { json ->
                gateToJson(r.start)?.let { json.put("start", it) }
                gateToJson(r.finish)?.let { json.put("finish", it) }
                // The summary is written only when present; parseResult requires every max value
                // but not method.
                r.telSummary?.let {
                    json.put(
                        "telSummary", JSONObject()
                            .put("maxLeanR", it.maxLeanR)
                            .put("maxLeanL", it.maxLeanL)
                            .put("maxAccelG", it.maxAccelG)
                            .put("maxBrakeG", it.maxBrakeG)
                            .put("maxLatG", it.maxLatG)
                            .put("maxTotalG", it.maxTotalG)
                            .put("maxYaw", it.maxYaw)
                            .put("method", it.method)
                    )
                }
            }
    }

    fun saveResult(ctx: Context, r: RaceResult) {
        File(dir(ctx, "results"), "${r.id}.json").writeText(resultJson(r).toString())
    }

    /**
     * Required keys are id, contestant, startTime, finishTime and track. Other keys fall back to
     * defaults so files without them still load: trigger "gps", camFrameMs 0.0, syncErrMs -1.0,
     * gates 1, and empty routePoints and tel.
     */
    fun parseResult(o: JSONObject): RaceResult {
        val trackArr = o.getJSONArray("track")
        val track = List(trackArr.length()) { i ->
            val t = trackArr.getJSONArray(i)
            TrackPoint(
                t.getDouble(0),
                t.getDouble(1),
                t.getLong(2),
                t.getDouble(3).toFloat(),
                t.getDouble(4).toFloat()
            )
        }
        // 텔레메트리가 없으면 빈 리스트
        val telArr = o.optJSONArray("tel") ?: JSONArray()
        val tel = List(telArr.length()) { i ->
            val t = telArr.getJSONArray(i)
            TelPoint(
                t.getLong(0),
                t.getDouble(1).toFloat(),
                t.getDouble(2).toFloat(),
                t.getDouble(3).toFloat(),
                t.getDouble(4).toFloat(),
                t.getDouble(5).toFloat()
            )
        }
        // If the summary object exists but lacks any max value, getDouble throws and the whole
        // result is skipped by results or returned as null by result.
        val telSum = o.optJSONObject("telSummary")?.let {
            TelSummary(
                it.getDouble("maxLeanR").toFloat(),
                it.getDouble("maxLeanL").toFloat(),
                it.getDouble("maxAccelG").toFloat(),
                it.getDouble("maxBrakeG").toFloat(),
                it.getDouble("maxLatG").toFloat(),
                it.getDouble("maxTotalG").toFloat(),
                it.getDouble("maxYaw").toFloat(),
                it.optString("method")
            )
        }
        return RaceResult(
            id = o.getString("id"),
            routeId = o.optString("routeId"),
            routeName = o.optString("routeName"),
            contestant = o.getString("contestant"),
            contact = o.optString("contact"),
            startTime = o.getLong("startTime"),
            finishTime = o.getLong("finishTime"),
            track = track,
            routePoints = jsonToLatLons(o.optJSONArray("routePoints") ?: JSONArray()),
            start = jsonToGate(o.optJSONObject("start")),
            finish = jsonToGate(o.optJSONObject("finish")),
            trigger = o.optString("trigger", "gps"),
            camFrameMs = o.optDouble("camFrameMs", 0.0),
            syncErrMs = o.optDouble("syncErrMs", -1.0),
            gates = o.optInt("gates", 1),
            tel = tel,
            telSummary = telSum,
        )
    }

    /**
     * Sorted by startTime descending, so the latest race comes first.
     */
    fun results(ctx: Context): List<RaceResult> =
        (dir(ctx, "results").listFiles() ?: emptyArray())
            .mapNotNull { runCatching { parseResult(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.startTime }

    fun result(ctx: Context, id: String): RaceResult? =
        File(dir(ctx, "results"), "$id.json")
            .takeIf { it.exists() }
            ?.let { runCatching { parseResult(JSONObject(it.readText())) }.getOrNull() }

    fun deleteResult(ctx: Context, id: String) {
        File(dir(ctx, "results"), "$id.json").delete()
    }
}
