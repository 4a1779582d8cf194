package com.games.sdk.activity;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * ONE store login: logged in → check billing again.
 */
class LoginCallback implements PurchaseClient.LoginFlowListener {

    private final OneBillingActivity activity;

    LoginCallback(OneBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        activity.checkBillingAndLoadPurchases();
    }

    @Override
    public void onError(IapResult result) {
        activity.showError(activity.getString(R.string.sdk_one_not_login));
    }

    @Override
    public void onErrorRemoteException() {
        activity.showError("ONE store: remote exception");
    }

    @Override
    public void onErrorSecurityException() {
        activity.showError("ONE store: security exception");
    }

    @Override
    public void onErrorNeedUpdateException() {
        activity.showNotInstalledError();
    }
}
