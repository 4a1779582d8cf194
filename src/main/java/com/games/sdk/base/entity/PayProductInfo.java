/*
 * Serializable snapshot of one purchasable product, built by copying fields from a PayInfoDetail.
 * It copies the IDs, name and description, the virtual-goods flags, four currency and price pairs,
 * the recommendation flags, props data, platform, image URLs and type. The constructor does not
 * set orderId, paywaySort or the three channel maps, so they stay null or 0 until assigned.
 */
package com.games.sdk.base.entity;

import java.io.Serializable;
import java.util.Map;

public class PayProductInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1598605839985469091L;

	public String orderId;

	/** 充值ID **/
	public String amount_id;

	/** 充值ID **/
	public String amount_product_id;

	/** 产品ID **/
	public String product_id;

	/** 流程编码 **/
	public String package_name;

	/** 商品名称 **/
	public String package_description;

	/** 是否为金币1，其他不是 count 为数字 否 1为金币，其他为流程 **/
	public int virtual_goods;
    /** 是否为金币1，其他不是 count 为数字 否 1,如果赠送的是金币，其他为流程 **/
	public int virtual_goods_reward;

	/**
	 * Amounts come as a currency and a price string in four roles: base, shown, paid and transfer.
	 * The prices stay strings, so no numeric conversion happens here.
	 */
	public String price_currency;
	public String show_currency;
	public String pay_currency;
	public String transfer_currency;

	public String price;
	public String show_price;
	public String pay_price;
	public String transfer_price;

	/**
	 * amount_is_recomment and amount_is_recommend are separate fields, each copied from its
	 * namesake in the source.
	 */
	public String amount_is_recomment;

	public String props_type;
	public String props_name_local;

	public String platform;

	public String dns_object_url;
	public String dns_object_url_reward;
	public String type;
	public String amount_is_recommend;

	public int paywaySort;

	/**
	 * 渠道支付信息
	 */
	public Map<String, PayChannelInfo> chanel_package;


	public Map<String, PayChannelInfo> chanel_rss;

	public Map<String, PayChannelInfo> chanel_prop;


	/**
	 * Fields are assigned by reference. payInfoDetail must not be null, or the first read throws a
	 * NullPointerException.
	 */
	public PayProductInfo(PayInfoDetail payInfoDetail) {

		this.amount_id = payInfoDetail.amount_id;

		this.amount_product_id = payInfoDetail.amount_product_id;

		this.product_id = payInfoDetail.product_id;


		this.package_name = payInfoDetail.package_name;

		this.package_description = payInfoDetail.package_description;

		this.virtual_goods = payInfoDetail.virtual_goods;
		this.virtual_goods_reward = payInfoDetail.virtual_goods_reward;


        this.price_currency = payInfoDetail.price_currency;
		this.show_currency = payInfoDetail.show_currency;
		this.pay_currency = payInfoDetail.pay_currency;
		this.transfer_currency = payInfoDetail.transfer_currency;

		this.price = payInfoDetail.price;
		this.show_price = payInfoDetail.show_price;
		this.pay_price = payInfoDetail.pay_price;
		this.transfer_price = payInfoDetail.transfer_price;

		this.amount_is_recomment = payInfoDetail.amount_is_recomment;

		this.props_type = payInfoDetail.props_type;
		this.props_name_local = payInfoDetail.props_name_local;

		this.platform = payInfoDetail.platform;

		this.dns_object_url = payInfoDetail.dns_object_url;
		this.dns_object_url_reward = payInfoDetail.dns_object_url_reward;


		this.type = payInfoDetail.type ;
		this.amount_is_recommend = payInfoDetail.amount_is_recommend ;
	}


}
