// Stand-in for the VK SDK 1.x (VKRequest): no VK API; a method answers the JSON a run or test set with setResponse, else an API error
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * executeWithListener adds "method {parameters}" to sent and then answers on the main thread
 * without calling VK. Without a live current token it reports error 5 wrapped as VK_API_ERROR, and
 * error 3 when no response was set. A body that fails to parse gives code -104, and any other body
 * reaches onComplete; attemptFailed is never called.
 */
public class VKRequest {

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }

        public void onError(VKError error) {
        }
    }

    /** API method -> response JSON ({"response": ...}), set by the run or test. */
    private static final Map<String, String> responses = new ConcurrentHashMap<>();

    public static void setResponse(String methodName, String json) {
        responses.put(methodName, json);
    }

    public static void clearResponses() {
        responses.clear();
    }

    /** Each request executed, as "method {parameters}", for runs and tests. */
    public static final java.util.List<String> sent = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

    public final String methodName;
    private final VKParameters parameters;

    public VKRequest(String method, VKParameters parameters) {
        this.methodName = method;
        this.parameters = parameters == null ? new VKParameters() : parameters;
    }

    public VKParameters getMethodParameters() {
        return parameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        sent.add(methodName + " " + parameters);
        System.out.println("[vk] " + methodName + " " + parameters);
        new Handler(Looper.getMainLooper()).post(() -> {
            VKAccessToken token = VKAccessToken.currentToken();
            if (token == null || token.isExpired()) {
                listener.onError(VKError.api(5, "User authorization failed: no access_token passed."));
                return;
            }
            String body = responses.get(methodName);
            if (body == null) {
                listener.onError(VKError.api(3, "Unknown method passed"));
                return;
            }
            try {
                VKResponse response = new VKResponse();
                response.request = this;
                response.responseString = body;
                response.json = new JSONObject(body);
                listener.onComplete(response);
            } catch (Exception e) {
                VKError error = new VKError(-104);
                error.errorMessage = e.getMessage();
                listener.onError(error);
            }
        });
    }
}
