package com.games.sdk.activity;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * ONE store billing check: supported → load the purchases left over; not logged in → the login prompt.
 */
class BillingSupportedCallback implements PurchaseClient.BillingSupportedListener {

    private final OneBillingActivity activity;

    BillingSupportedCallback(OneBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        activity.loadPurchase2();
    }

    @Override
    public void onError(IapResult result) {
        if (result == IapResult.RESULT_NEED_LOGIN) {
            activity.loadLoginFlow2();
        } else {
            activity.showError(result == null ? "" : result.getDescription());
        }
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
