/*
 * Plain holder for one role's ids, name, server and level values, without logic.
 */
package com.games.sdk.base.entity;

public class RoleInfo2 {
    public String id;
    public String roleId;
    public String name;
    public int level;
    public String serverId;
    public String serverName;
    public int vipLevel;
    public int power;
}
