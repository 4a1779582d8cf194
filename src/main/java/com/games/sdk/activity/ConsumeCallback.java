package com.games.sdk.activity;

import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * A verified purchase was consumed: report it and end the screen paid.
 */
class ConsumeCallback extends OneStoreCallback implements PurchaseClient.ConsumeListener {

    ConsumeCallback(OneBillingActivity activity) {
        super(activity);
    }

    @Override
    public void onSuccess(PurchaseData purchaseData) {
        activity.onPurchaseConsumed(purchaseData);
    }
}
