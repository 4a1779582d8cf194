// Stand-in for Facebook Login (LoginResult)
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * Gives every permission on the token, not only those newly granted.
     */
    public Set<String> getRecentlyGrantedPermissions() {
        return accessToken.getPermissions();
    }
}
