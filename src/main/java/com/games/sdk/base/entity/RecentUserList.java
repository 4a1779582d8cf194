/*
 * A page of recent users that inherits page, pageCount, pageSize and the paging checks of
 * PageInfo.
 */
package com.games.sdk.base.entity;

import java.util.List;

public class RecentUserList extends PageInfo {
	
	public List<RecentUser> recentUser;

}
