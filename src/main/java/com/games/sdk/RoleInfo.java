package com.games.sdk;

/**
 * The game's role as the game passes it to SdkPlatform.setRoleInfo.
 */
public class RoleInfo {
    public String serverId;
    public String serverName;
    public String serverType;
    public String roleId;
    public String roleName;
    public int level;
    public int vipLevel;
}
