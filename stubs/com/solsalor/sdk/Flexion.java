// Stand-in for the solsalor billing service SDK (com.solsalor.sdk.Flexion): entry point that creates the billing service
package com.solsalor.sdk;

import android.app.Activity;

import com.solsalor.sdk.billing.FlexionBillingServiceAsync;

public final class Flexion {
    private Flexion() {
    }

    public static FlexionBillingServiceAsync createBillingService(Activity activity) {
        return new FlexionBillingServiceAsync(activity);
    }
}
