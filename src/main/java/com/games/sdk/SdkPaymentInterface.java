package com.games.sdk;

import java.util.Map;

/**
 * Payment callbacks the game implements; stored in SdkGlobals.paymentInterface.
 */
public interface SdkPaymentInterface {
    /**
     * Result of a purchase: resultCode is one of SdkPlatformConstant.RESULT_*.
     */
    void paymentCallback(String productId, int resultCode, String msg);

    /**
     * The SDK asks the game for the extension value (the game's pre-order id) of a purchase.
     */
    void getExtendValue(String msgId, String sceMsgId, String productId, SdkCallback callback);

    /**
     * The game decides which products are shown; it answers with the (changed) map.
     */
    void decideProductsVisibility(Map<String, Boolean> products, SdkCallback callback);
}
