// Stand-in for the solsalor billing service (OnConsumeFinishedCallback)
package com.solsalor.sdk.billing;

public interface OnConsumeFinishedCallback {
    void onSuccess();
    void onError(BillingError billingError);
}
