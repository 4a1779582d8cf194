// Stand-in for the solsalor billing service (OnQueryBillingSupportedCallback)
package com.solsalor.sdk.billing;

public interface OnQueryBillingSupportedCallback {
    void onSuccess(ItemType itemType);
    void onError(BillingError billingError);
}
