// Stand-in for Google Mobile Ads (AdRequest)
package com.google.android.gms.ads;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AdRequest {
    private final Set<String> testDevices;

    private AdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    /** As the SDK does: the device is a test device when the MD5 of its ANDROID_ID was added. */
    public boolean isTestDevice(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return false;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
            String hashed = String.format(Locale.US, "%032X", new BigInteger(1, md5));
            return testDevices.contains(hashed);
        } catch (Exception e) {
            return false;
        }
    }

    public static class Builder {
        private final Set<String> testDevices = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}
