/*
 * Groups one pay way: its name, sort order, config, and PayInfoDetail lists keyed by string,
 * starting as an empty HashMap.
 */
package com.games.sdk.base.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayWays implements Serializable {

	public String payWays;

	public int sort;

	public PayConfigInfo configInfo;

	public Map<String, List<PayInfoDetail>> payInfoDetail = new HashMap<String, List<PayInfoDetail>>();
}
