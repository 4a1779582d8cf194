/*
 * Holds one user's account, profile and role data, with a copy method for a separate holder.
 */
package com.games.sdk.base.entity;

import java.util.List;

public class UserInfo2 {
    public String userId;
    public String uuid;
    public String platform;
    public String token;
    public String username;
    public String nickname;
    public String email;
    public String avatar;
    public String sex;
    public String birthday;
    public List<RoleInfo2> roles;

    public UserInfo2 copy(){
        UserInfo2 user = new UserInfo2();
        user.userId = this.userId;
        user.uuid = this.uuid;
        user.platform = this.platform;
        user.token = this.token;
        user.username = this.username;
        user.nickname = this.nickname;
        user.email = this.email;
        user.avatar = this.avatar;
        user.sex = this.sex;
        user.birthday = this.birthday;
        // Only the list reference is assigned, so the copy and the original share the same roles
        // list and changes to it show in both.
        user.roles = this.roles;
        return user;
    }
}
