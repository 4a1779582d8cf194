package com.games.sdk.vo;

/**
 * The logged-in user (SdkGlobals.userInfo) with the role the game set for it. operation tells the
 * game how the login ended: 1 login, 2 switched account, 0 logged out.
 */
public class UserInfo {
    public String uid;
    public String token;
    public int operation;
    public String platform;
    public String uuid;
    public String securityKey;
    public boolean hasNewReply;
    public String epinInfo;

    public String serverId;
    public String serverName;
    public String serverType;
    public String roleId;
    public String roleName;
    public int level;
    public int vipLevel;
}
