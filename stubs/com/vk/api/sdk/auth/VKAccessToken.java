// Stand-in for the VK SDK 2.x (VKAccessToken)
package com.vk.api.sdk.auth;

public class VKAccessToken {
    private final String userId;
    private final String accessToken;
    private final String email;
    private final long created = System.currentTimeMillis();

    public VKAccessToken(String userId, String accessToken, String email) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }

    public long getCreated() {
        return created;
    }

    /** Tokens asked for with the OFFLINE scope do not expire. */
    public boolean isValid() {
        return accessToken != null;
    }
}
