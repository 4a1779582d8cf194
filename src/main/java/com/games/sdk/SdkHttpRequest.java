/*
 * Offers static entry points that hand purchase checks to the shared HuaweiPurchaseClient
 * instance, wrapping the caller's SdkCallback in an adapter. The short form sends only the token
 * and payload, while the long form adds type, state and time.
 */
package com.games.sdk;

import com.games.sdk.core.http.HuaweiPurchaseClient;

public class SdkHttpRequest {


    public static void checkHuaWeiPurchase(String purchaseToken, String developerPayload, SdkCallback<String> callback) {
        HuaweiPurchaseClient.getInstance().checkPurchase(purchaseToken, developerPayload, new HuaweiSimplePurchaseResultAdapter(callback));
    }

    public static void checkHuaWeiPurchase(String purchaseToken, int purchaseTypeCode, String developerPayload, int purchaseState, String purchaseTime, SdkCallback<String> callback) {
        HuaweiPurchaseClient.getInstance().checkPurchaseWithDetails(purchaseToken, purchaseTypeCode, developerPayload, purchaseState, purchaseTime, new HuaweiPurchaseResultAdapter(callback));
    }
}
