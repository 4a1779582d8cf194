package com.games.sdk.base.entity;

import java.io.Serializable;

/**
 * A product of the payment platform as the server places it (the store screen's "payInfo"):
 * type "rss" is a subscription; price is the store price in price_currency.
 */
public class PayInfoDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    public String amount_id;
    public String amount_product_id;
    public String product_id;
    public String package_name;
    public String package_description;
    public int virtual_goods;
    public int virtual_goods_reward;
    public String price_currency;
    public String show_currency;
    public String pay_currency;
    public String transfer_currency;
    public String price;
    public String show_price;
    public String pay_price;
    public String transfer_price;
    public String amount_is_recomment;
    public String amount_is_recommend;
    public String props_type;
    public String props_name_local;
    public String platform;
    public String dns_object_url;
    public String dns_object_url_reward;
    public String type;
}
