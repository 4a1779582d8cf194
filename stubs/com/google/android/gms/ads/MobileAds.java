// Stand-in for Google Mobile Ads (MobileAds)
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static volatile boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
