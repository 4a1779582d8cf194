package com.games.sdk.activity;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * Purchases left over from before: settle the first, or buy when there is none.
 */
class QueryCallback implements PurchaseClient.QueryPurchaseListener {

    private final OneBillingActivity activity;

    QueryCallback(OneBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
        activity.onPurchasesLoaded(purchaseDataList);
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
