/*
 * Handles the login prompt that OneBillingActivity opens when billing or the purchase query needs
 * a login. Success restarts the flow from the billing check.
 */
package com.games.sdk.activity;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * ONE store login: logged in → check billing again.
 */
class LoginCallback extends OneStoreCallback implements PurchaseClient.LoginFlowListener {

    LoginCallback(OneBillingActivity activity) {
        super(activity);
    }

    @Override
    public void onSuccess() {
        activity.checkBillingAndLoadPurchases();
    }

    @Override
    public void onError(IapResult result) {
        // Every login error shows the fixed not-logged-in text instead of the result description
        // that OneStoreCallback would show.
        activity.showError(activity.getString(R.string.sdk_one_not_login));
    }
}
