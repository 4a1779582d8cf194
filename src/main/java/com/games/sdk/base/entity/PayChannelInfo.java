package com.games.sdk.base.entity;

import java.io.Serializable;

/**
 * A payment channel's offer of a product (PayProductInfo's channel maps).
 */
public class PayChannelInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
