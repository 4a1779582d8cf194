/*
 * Watches the ONE store service binding, the first step of OneBillingActivity's flow. A bind
 * starts the billing check, a required ONE store update shows the not-installed error, and a
 * disconnect is only logged.
 */
package com.games.sdk.activity;

import android.util.Log;

import com.onestore.iap.api.PurchaseClient;

/**
 * Connection to the ONE store service: connected → check that billing is supported.
 */
class ConnectionCallback implements PurchaseClient.ServiceConnectionListener {

    private final OneBillingActivity activity;

    ConnectionCallback(OneBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnected() {
        activity.checkBillingAndLoadPurchases();
    }

    @Override
    public void onDisconnected() {
        Log.d(activity.TAG, "ONE store service disconnected");
    }

    @Override
    public void onErrorNeedUpdateException() {
        activity.showNotInstalledError();
    }
}
