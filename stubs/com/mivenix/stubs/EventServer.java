/*
 * Stand-in for the event server that Web talks to, which can't be had here: a small HTTP server
 * on a loopback port with the two calls the app makes.
 *   GET  /api.php?a=roster&code=CODE  {"ok":true,"event":{"name":...},"riders":[...]} from the
 *                                     events file (code, name, riders with token, name, number, bike)
 *   POST /api.php?a=result&code=CODE  a JSON object body, kept as one JSON line in the results file;
 *                                     answers {"ok":true}
 * An unknown code, a body that is no JSON object or any other call gets an error status with
 * {"ok":false,"error":"..."}. Start it as the README says; tests start it in-process.
 */
package com.mivenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventServer {
    private final HttpServer http;
    private final JSONArray events;
    private final File results;

    /** Serves [eventsFile] on 127.0.0.1:[port] (0 takes a free port) and keeps results in [resultsFile]. */
    public EventServer(int port, File eventsFile, File resultsFile) throws IOException, JSONException {
        events = new JSONArray(new String(Files.readAllBytes(eventsFile.toPath()), StandardCharsets.UTF_8));
        results = resultsFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api.php", ex -> {
            try { handle(ex); } catch (JSONException e) { throw new IOException(e); }
        });
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private JSONObject event(String code) throws JSONException {
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (e.getString("code").equalsIgnoreCase(code)) return e;
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        String a = q.getOrDefault("a", "");
        String code = q.getOrDefault("code", "");
        JSONObject event = event(code);
        boolean post = ex.getRequestMethod().equals("POST");
        int status = 200;
        JSONObject reply = new JSONObject().put("ok", true);
        if (!(a.equals("roster") && !post) && !(a.equals("result") && post)) {
            status = 404; reply = error("Unknown call");
        } else if (event == null) {
            status = 404; reply = error("Unknown event code " + code);
        } else if (a.equals("roster")) {
            reply.put("event", new JSONObject().put("name", event.getString("name")))
                .put("riders", event.getJSONArray("riders"));
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONObject line = new JSONObject().put("code", event.getString("code")).put("result", new JSONObject(body));
                synchronized (this) {
                    Files.write(results.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            } catch (JSONException e) {
                status = 400; reply = error("The body is no JSON object");
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("ok", false).put("error", msg);
    }

    /** Arguments: port (8080), events file (stubs/events.json), results file (target/event-results.jsonl). */
    public static void main(String[] args) throws IOException, JSONException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File events = new File(args.length > 1 ? args[1] : "stubs/events.json");
        File results = new File(args.length > 2 ? args[2] : "target/event-results.jsonl");
        if (results.getParentFile() != null) results.getParentFile().mkdirs();
        EventServer s = new EventServer(port, events, results);
        System.out.println("Event server on http://127.0.0.1:" + s.port() + " (results in " + results + ")");
    }
}
