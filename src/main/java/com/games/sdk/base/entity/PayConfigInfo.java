package com.games.sdk.base.entity;

import java.io.Serializable;

/**
 * The settings of one way to pay (PayWays.configInfo).
 */
public class PayConfigInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
