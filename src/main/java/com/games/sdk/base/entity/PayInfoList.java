/*
 * Describes one payment channel for a country: display and logo strings, a sort order, its pay
 * ways keyed by string, and product lists split by kind.
 */
package com.games.sdk.base.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayInfoList {


	/**
	 * String fields start as empty strings and collections as empty instances rather than null.
	 */
	public String country 				= "";
	public String country_code2 		= "";
	public String country_code3 		= "";
	public String country_name 			= "";
	public String country_flag 			= "";

	public String logo_35_20 			= "";
	public String logo_140_70 			= "";
	public String channel_logo 			= "";
	public String channel_code 			= "";
	public String channel_name 			= "";
	public String channel_sub_code 		= "";
	public String channel_sub_name 		= "";
	public String channel_type 			= "";
	public String channel_show_name 	= "";
	public int sort                     = 0;
	public Map<String, PayWays> payWaysMap = new HashMap<String, PayWays>();


	//这个渠道下的会员计划
	public List<PayInfoDetail> packageList  = new ArrayList<PayInfoDetail>();
	//这个渠道下的道具包
	public List<PayInfoDetail> propsList    = new ArrayList<PayInfoDetail>();
	//这个渠道下的月卡
	public List<PayInfoDetail> rssList      = new ArrayList<PayInfoDetail>();

	/**
	 * A fourth PayInfoDetail list, kept apart from the package, props and monthly-card lists.
	 */
	public List<PayInfoDetail> ableList      = new ArrayList<PayInfoDetail>();
}
