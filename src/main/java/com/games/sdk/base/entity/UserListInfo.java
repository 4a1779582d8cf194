/*
 * Holds a list of UserInfo2 users on top of BaseEntity.
 */
package com.games.sdk.base.entity;

import java.util.List;

public class UserListInfo extends BaseEntity {
    public List<UserInfo2> users;
}
