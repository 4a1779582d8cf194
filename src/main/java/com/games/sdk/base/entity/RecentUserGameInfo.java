/*
 * One game character record: id, server, name, level, VIP level, coins, and server platform and
 * name.
 */
package com.games.sdk.base.entity;

public class RecentUserGameInfo {
	public String id;
	public String server_id;
	public String name;
	public int level;
	public int vip_level;
	public int coins;
	public String server_platform;
	public String server_name;
}
