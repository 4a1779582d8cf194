// Stand-in for the solsalor billing service (OnQueryItemDetailsFinishedCallback)
package com.solsalor.sdk.billing;

import java.util.Map;

public interface OnQueryItemDetailsFinishedCallback {
    void onSuccess(ItemType itemType, Map<String, Item> itemDetails);
    void onError(BillingError billingError);
}
