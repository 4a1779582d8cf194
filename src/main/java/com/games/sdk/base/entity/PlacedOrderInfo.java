package com.games.sdk.base.entity;

import java.io.Serializable;

/**
 * The server's answer to a placed order (the store screen's "sdkOrderInfo").
 */
public class PlacedOrderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String sdk_order_id;
    public String statistics_amount;
}
