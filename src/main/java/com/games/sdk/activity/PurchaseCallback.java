package com.games.sdk.activity;

import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * The purchase flow: a purchase made goes to the server; cancel or error ends the screen unpaid.
 */
class PurchaseCallback extends OneStoreCallback implements PurchaseClient.PurchaseFlowListener {

    PurchaseCallback(OneBillingActivity activity) {
        super(activity);
    }

    @Override
    public void onSuccess(PurchaseData purchaseData) {
        activity.processPurchase(purchaseData);
    }
}
