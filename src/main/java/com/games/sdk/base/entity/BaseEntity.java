package com.games.sdk.base.entity;

import java.io.Serializable;

/**
 * Base of the server's list answers (UserListInfo).
 */
public class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;
}
