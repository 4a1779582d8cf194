/*
 * Public fields for one linked account; both flags default to false.
 */
package com.games.sdk.base.entity;

/**
 * 用户连接信息
 *
 */
public class UserConnectedInfo {
    public String platform;
    public String sub_platform;
    public String username;
    public String phone;
    public String email;
    public String nickname;
    public boolean isConnected = false;
    public boolean isUsing = false;
}
