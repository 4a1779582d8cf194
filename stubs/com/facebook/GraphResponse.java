// Stand-in for the Facebook SDK (GraphResponse)
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final String rawResponse;
    private final JSONObject jsonObject;
    private final JSONArray jsonArray;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, String rawResponse, JSONObject jsonObject, JSONArray jsonArray, FacebookRequestError error) {
        this.request = request;
        this.rawResponse = rawResponse;
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
        this.error = error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        // Shows only the error or the raw text; the SDK's own text lists the response code, JSON
        // object and error.
        return "{Response: " + (error != null ? error : rawResponse) + "}";
    }
}
