// Stand-in for the Adjust SDK 4.x (AdjustReferrerReceiver): records the install referrers it receives
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            Adjust.referrers.add(referrer);
        }
    }
}
