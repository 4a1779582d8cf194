// Stand-in for the SDK backends: a request as the stand-in server's handlers see it.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Method, host, path, query, form, JSON body, headers and raw bytes of one request. */
public final class Request {
    public final String method;
    /** Host header without the port (e.g. "127.0.0.1", "graph.facebook.com"). */
    public final String host;
    /** Decoded path without the query. */
    public final String path;
    /** Raw query string (null when none). */
    public final String rawQuery;
    public final Map<String, String> query;
    /** Form fields of an application/x-www-form-urlencoded body (empty otherwise). */
    public final Map<String, String> form;
    /** Headers, names in lower case, first value of each. */
    public final Map<String, String> headers;
    public final Map<String, List<String>> allHeaders;
    public final byte[] body;
    /** Values of the route's {name} segments; "*" holds the rest of a prefix route. */
    public final Map<String, String> pathParams = new LinkedHashMap<>();
    /** The server's shared store. */
    public final Store store;
    public final StandInServer server;
    private JsonElement json;

    Request(StandInServer server, String method, String host, String path, String rawQuery,
            Map<String, List<String>> headers, byte[] body) {
        this.server = server;
        this.store = server.store();
        this.method = method;
        this.host = host;
        this.path = path;
        this.rawQuery = rawQuery;
        this.query = parseForm(rawQuery);
        Map<String, String> first = new LinkedHashMap<>();
        Map<String, List<String>> all = new LinkedHashMap<>();
        headers.forEach((k, v) -> {
            if (k == null) return;
            all.put(k.toLowerCase(), v);
            if (!v.isEmpty()) first.put(k.toLowerCase(), v.get(0));
        });
        this.headers = Collections.unmodifiableMap(first);
        this.allHeaders = Collections.unmodifiableMap(all);
        this.body = body;
        String type = header("content-type");
        this.form = type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")
                ? parseForm(text()) : Collections.emptyMap();
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body parsed as JSON (JsonNull when empty or not JSON). */
    public JsonElement json() {
        if (json == null) {
            try {
                String t = text().trim();
                json = t.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(t);
            } catch (RuntimeException e) {
                json = JsonNull.INSTANCE;
            }
        }
        return json;
    }

    /** The body as a JSON object (empty when it is not one). */
    public JsonObject jsonObject() {
        JsonElement j = json();
        return j.isJsonObject() ? j.getAsJsonObject() : new JsonObject();
    }

    /** A parameter from the JSON body (primitives as text), the form or the query, in that order. */
    public String param(String name) {
        JsonElement j = jsonObject().get(name);
        if (j != null && !j.isJsonNull()) return j.isJsonPrimitive() ? j.getAsString() : j.toString();
        if (form.containsKey(name)) return form.get(name);
        return query.get(name);
    }

    public String param(String name, String fallback) {
        String v = param(name);
        return v == null ? fallback : v;
    }

    public String pathParam(String name) {
        return pathParams.get(name);
    }

    /** Parses a=b&c=d (URL-encoded); later duplicates win. */
    public static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    @Override
    public String toString() {
        return method + " " + host + path + (rawQuery == null ? "" : "?" + rawQuery);
    }
}
