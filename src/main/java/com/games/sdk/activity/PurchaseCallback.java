package com.games.sdk.activity;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * The purchase flow: a purchase made goes to the server; cancel or error ends the screen unpaid.
 */
class PurchaseCallback implements PurchaseClient.PurchaseFlowListener {

    private final OneBillingActivity activity;

    PurchaseCallback(OneBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(PurchaseData purchaseData) {
        activity.processPurchase(purchaseData);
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
