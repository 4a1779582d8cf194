/*
 * Holds ping settings and a domain list. toString gives the host count followed by each host on
 * its own line, so ["x","y"] yields "2x\ny\n", and a null list yields "0".
 */
package com.games.sdk.base.entity;

public class PingHostsInfos {

	public int ping_control = 0;
	/*
	 * 需要ping的数量
	 */
	public int ping_count = 0;
	public String[] ping_domain_list;
	
	@Override
	public String toString(){
		if (ping_domain_list == null) {
			return "0";
		}
		StringBuilder sb = new StringBuilder();
		for(String host : ping_domain_list){
			sb.append(host + "\n");
		}
		return ping_domain_list.length + sb.toString();
	}
}
