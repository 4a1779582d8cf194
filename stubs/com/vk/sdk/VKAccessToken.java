// Stand-in for the VK SDK 1.x (VKAccessToken): the current token is the one VKSdk's stand-in login set (or a test set)
package com.vk.sdk;

public class VKAccessToken {
    private static volatile VKAccessToken current;

    public String accessToken;
    public String userId;
    public String secret;
    public String email;
    /** Seconds the token lives; 0 never expires. */
    public int expiresIn;
    public long created = System.currentTimeMillis();

    public static VKAccessToken currentToken() {
        return current;
    }

    public static void setCurrentToken(VKAccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return expiresIn > 0 && created + expiresIn * 1000L < System.currentTimeMillis();
    }
}
