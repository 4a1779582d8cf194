/*
 * Holds a list of payment history entries together with an integer last_key.
 */
package com.games.sdk.base.entity;

import java.util.List;

public class PayHistoryList {

	public int last_key;
	public List<PayHistoryInfoDetail> msg;
}
