// Stand-in for the solsalor billing service (OnQueryGetPurchasesFinishedCallback)
package com.solsalor.sdk.billing;

import java.util.Map;

public interface OnQueryGetPurchasesFinishedCallback {
    void onSuccess(ItemType itemType, Map<String, Purchase> purchases);
    void onError(BillingError billingError);
}
