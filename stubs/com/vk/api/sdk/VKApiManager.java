// Stand-in for the VK SDK 2.x (VKApiManager): no VK API; a method (or an upload URL) answers the JSON a run or test set with VK.setResponse, else an API error
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiExecutionException;

public class VKApiManager {
    private final VKApiConfig config = new VKApiConfig("5.131");

    public VKApiConfig getConfig() {
        return config;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws Exception {
        if (!VK.isLoggedIn()) {
            throw new VKApiExecutionException(5, call.getMethod(), "User authorization failed: no access_token passed.");
        }
        String body = VK.responses.get(call.getMethod());
        if (body == null) {
            throw new VKApiExecutionException(3, call.getMethod(), "Unknown method passed");
        }
        return parser == null ? null : parser.parse(body);
    }

    /** An upload answers what VK.setResponse set for its URL. */
    public <T> T execute(VKHttpPostCall call, VKApiProgressListener progressListener, VKApiResponseParser<T> parser) throws Exception {
        if (!VK.isLoggedIn()) {
            throw new VKApiExecutionException(5, call.getUrl(), "User authorization failed: no access_token passed.");
        }
        String body = VK.responses.get(call.getUrl());
        if (body == null) {
            throw new VKApiExecutionException(3, call.getUrl(), "Unknown upload server");
        }
        return parser == null ? null : parser.parse(body);
    }
}
