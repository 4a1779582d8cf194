/*
 * Record of one recently logged-in account, with its list of per-game characters.
 */
package com.games.sdk.base.entity;

import java.util.List;

public class RecentUser{
	public String player_id;
	public String uuid;
	public String platform;
	public String sub_platform;
	public String username;
	public String nickname;
	public String email;
	public String phone;
	public String last_login_time;
	public String areaCode;
	public List<RecentUserGameInfo> list;
	/**
	 * Copies every field into a new object. The list reference is shared, so changes to its
	 * contents show in both copies.
	 */
	public RecentUser cloneEntity(){
		RecentUser r = new RecentUser();
		r.player_id = this.player_id;
		r.uuid = this.uuid;
		r.platform = this.platform;
		r.sub_platform = this.sub_platform;
		r.username = this.username;
		r.nickname = this.nickname;
		r.email = this.email;
		r.phone = this.phone;
		r.last_login_time = this.last_login_time;
		r.areaCode = this.areaCode;
		r.list = this.list;
		return r;
	}
}
