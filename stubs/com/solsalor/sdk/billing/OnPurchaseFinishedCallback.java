// Stand-in for the solsalor billing service (OnPurchaseFinishedCallback)
package com.solsalor.sdk.billing;

public interface OnPurchaseFinishedCallback {
    void onSuccess(Purchase purchase);
    void onPending(Purchase purchase);
    void onUserCanceled();
    void onError(BillingError billingError);
}
