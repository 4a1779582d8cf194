package com.games.sdk.activity;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * A verified purchase was consumed: report it and end the screen paid.
 */
class ConsumeCallback implements PurchaseClient.ConsumeListener {

    private final OneBillingActivity activity;

    ConsumeCallback(OneBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(PurchaseData purchaseData) {
        activity.onPurchaseConsumed(purchaseData);
    }

    @Override
    public void onError(IapResult result) {
        activity.showError(result == null ? "" : result.getDescription());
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
