/*
 * One payment of the server's history, filled by Gson from JSON keys that match the field names;
 * the history screen shows every field except coins.
 */
package com.games.sdk.base.entity;

import java.io.Serializable;

/**
 * One payment of the user's history.
 */
public class PayHistoryInfoDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    public String order_id;
    public String product_id;
    public String amount;
    public String currency;
    public int coins;
    public String status;
    public String create_time;
}
