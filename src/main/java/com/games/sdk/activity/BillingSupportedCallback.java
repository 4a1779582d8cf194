package com.games.sdk.activity;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * ONE store billing check: supported → load the purchases left over; not logged in → the login prompt.
 */
class BillingSupportedCallback extends OneStoreCallback implements PurchaseClient.BillingSupportedListener {

    BillingSupportedCallback(OneBillingActivity activity) {
        super(activity);
    }

    @Override
    public void onSuccess() {
        activity.loadPurchase();
    }

    @Override
    public void onError(IapResult result) {
        if (result == IapResult.RESULT_NEED_LOGIN) {
            activity.loadLoginFlow();
        } else {
            super.onError(result);
        }
    }
}
