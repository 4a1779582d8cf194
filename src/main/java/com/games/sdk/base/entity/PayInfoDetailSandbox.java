package com.games.sdk.base.entity;

import java.io.Serializable;

public class PayInfoDetailSandbox implements Serializable
{

    /**
     * Keep this value fixed so that data serialized earlier still deserializes after fields
     * change.
     */
    private static final long serialVersionUID = 1598605839985469091L;
    public String id;                       // 商品id
    public String ex_channel_url;           // 充值页面
    public String package_type_raw;
    public String package_type;			    // 商品包类型
    public String amount_show;			    // 显示的价格
    /**
     * Prices, coin counts and flags are all held as strings; parse them before doing arithmetic or
     * comparisons.
     */
    public String amount;				    // 价格
    public String currency_show;		    // 显示的货币类型
    public String currency;				    // 货币类型
    public String pay_way;				    // 支付方式
    public String price_product_id;         // GooglePlay商品Id
    public String sub_price_product_id;     // Sandbox 测试商品Id
    public String price_type;			    // 商品类型
    public String game_coins_show;		    // 显示的游戏币数量
    public String game_coins;			    // 游戏币数量
    public String fb_title;			        //  单数商品 facebook Analytics
    public String fb_plural_title;			//  复数商品 facebook Analytics
    public String fb_description;		    //  描述facebook Analytics
    public String fb_credit;			    //  价格 facebook Analytics
    public String status;			        // 状态值
    public String game_code;		        //  游戏ID
    public String is_vip;			        //  是否vip折扣
    public String ex_prop_url;              // 增送道具 图标下载地址
    public String ex_coins_url;             //  增送游戏币 图标下载地址
    public String ex_prop_url_rewards;      // 奖励道具 图标下载地址
    public String ex_coins_rewards_url;     //  奖励游戏币 图标下载地址
    public String price_now;			    // 现价
    public String price_original;	        // 原价，商品的原价
    public String price_discount;	        // 折扣值
}
