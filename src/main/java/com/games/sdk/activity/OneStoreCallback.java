package com.games.sdk.activity;

import com.onestore.iap.api.IapResult;

/**
 * What every ONE store callback of OneBillingActivity does on an error: show it and end the
 * screen unpaid, or ask for the ONE store app when it must be installed or updated.
 */
abstract class OneStoreCallback {

    protected final OneBillingActivity activity;

    OneStoreCallback(OneBillingActivity activity) {
        this.activity = activity;
    }

    public void onError(IapResult result) {
        activity.showError(result == null ? "" : result.getDescription());
    }

    public void onErrorRemoteException() {
        activity.showError("ONE store: remote exception");
    }

    public void onErrorSecurityException() {
        activity.showError("ONE store: security exception");
    }

    public void onErrorNeedUpdateException() {
        activity.showNotInstalledError();
    }
}
