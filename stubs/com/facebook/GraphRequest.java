// Stand-in for the Facebook SDK (GraphRequest): no Graph API; /me answers from the current AccessToken/Profile, other paths (e.g. /me/friends) answer the JSON a run or test set with setResponse (a list asked for with limit: one page of it), else an error
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    /** Graph path (without leading "/") -> JSON body, set by the run or test. */
    private static final Map<String, String> responses = new ConcurrentHashMap<>();

    public static void setResponse(String graphPath, String json) {
        responses.put(strip(graphPath), json);
    }

    public static void clearResponses() {
        responses.clear();
    }

    private static String strip(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static final Handler main = new Handler(Looper.getMainLooper());

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> { if (callback != null) callback.onCompleted(response.getJSONObject(), response); });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, response -> {
            if (callback != null) callback.onCompleted(response.getJSONArray(), response);
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void executeAsync() {
        final GraphResponse response = executeAndWait();
        main.post(() -> {
            if (callback != null) callback.onCompleted(response);
        });
    }

    public GraphResponse executeAndWait() {
        if (accessToken == null || accessToken.isExpired()) {
            return error(190, "An active access token must be used to query information about the current user.");
        }
        String path = strip(graphPath);
        String body = responses.get(path);
        try {
            if (body == null && path.equals("me")) {
                JSONObject me = new JSONObject().put("id", accessToken.getUserId());
                Profile profile = Profile.getCurrentProfile();
                if (profile != null) me.put("name", profile.getName());
                body = me.toString();
            }
            if (body == null) {
                return error(803, "Unknown path components: /" + path);
            }
            Object parsed = new org.json.JSONTokener(body).nextValue();
            if (parsed instanceof JSONObject && parameters.containsKey("limit")) {
                parsed = page((JSONObject) parsed);
                body = parsed.toString();
            }
            JSONObject object = parsed instanceof JSONObject ? (JSONObject) parsed : null;
            JSONArray array = parsed instanceof JSONArray ? (JSONArray) parsed
                    : object != null ? object.optJSONArray("data") : null;
            return new GraphResponse(this, body, object, array, null);
        } catch (JSONException e) {
            return error(-1, e.getMessage());
        }
    }

    /** A list asked for with "limit" answers one page of its "data", with cursors (indexes) as Graph does. */
    private JSONObject page(JSONObject all) throws JSONException {
        JSONArray data = all.optJSONArray("data");
        if (data == null) return all;
        int limit = Integer.parseInt(parameters.getString("limit"));
        int start = parameters.containsKey("after") ? Integer.parseInt(parameters.getString("after"))
                : parameters.containsKey("before") ? Math.max(0, Integer.parseInt(parameters.getString("before")) - limit) : 0;
        int end = limit <= 0 ? data.length() : Math.min(data.length(), start + limit);
        JSONArray slice = new JSONArray();
        for (int i = start; i < end; i++) slice.put(data.get(i));
        JSONObject paging = new JSONObject().put("cursors",
                new JSONObject().put("before", String.valueOf(start)).put("after", String.valueOf(end)));
        if (start > 0) paging.put("previous", graphPath + "?before=" + start);
        if (end < data.length()) paging.put("next", graphPath + "?after=" + end);
        return new JSONObject().put("data", slice).put("paging", paging);
    }

    private GraphResponse error(int code, String message) {
        return new GraphResponse(this, null, null, null, new FacebookRequestError(code, message));
    }
}
