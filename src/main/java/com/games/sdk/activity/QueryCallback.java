/*
 * Receives ONE store's unconsumed purchases and passes the whole list, possibly empty, to
 * OneBillingActivity to decide.
 */
package com.games.sdk.activity;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * Purchases left over from before: settle the first, or buy when there is none.
 */
class QueryCallback extends OneStoreCallback implements PurchaseClient.QueryPurchaseListener {

    QueryCallback(OneBillingActivity activity) {
        super(activity);
    }

    @Override
    public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
        activity.onPurchasesLoaded(purchaseDataList);
    }

    @Override
    public void onError(IapResult result) {
        // A login-required result opens the login flow, whose success reruns the billing check and
        // this query. Other errors get the base handling.
        if (result == IapResult.RESULT_NEED_LOGIN) {
            activity.loadLoginFlow();
        } else {
            super.onError(result);
        }
    }
}
