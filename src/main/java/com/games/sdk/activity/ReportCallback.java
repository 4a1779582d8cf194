/*
 * Holds one ONE store purchase while the server checks it, so every answer acts on that same
 * purchase: consume it, offer a retry, or hand a refused session to authFailHandler.
 */
package com.games.sdk.activity;

import com.android.sdk.callback.RequestCallback;
import com.onestore.iap.api.PurchaseData;

/**
 * The server's answer to a reported ONE store purchase: verified → consume it; otherwise the
 * retry dialog.
 */
class ReportCallback implements RequestCallback {

    private final OneBillingActivity activity;
    private final PurchaseData purchase;

    ReportCallback(OneBillingActivity activity, PurchaseData purchase) {
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public void success(Object data, String code, String msg) {
        // Any success consumes the purchase; code and msg are not examined.
        activity.consumeItem(purchase);
    }

    @Override
    public void fail(String code, String msg) {
        activity.onReportFailed(purchase);
    }

    @Override
    public void exception(Exception e) {
        // A transport exception takes the same retry path as a server failure.
        activity.onReportFailed(purchase);
    }

    @Override
    public void oAuthFail() {
        activity.authFailHandler();
    }
}
