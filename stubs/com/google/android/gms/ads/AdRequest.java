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
        String hashed = testDeviceId(context);
        return hashed != null && testDevices.contains(hashed);
    }

    /** The device's test id: the MD5 of its ANDROID_ID ("emulator" when it has none), upper-case hex. */
    static String testDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((androidId == null ? "emulator" : androidId).getBytes("UTF-8"));
            return String.format(Locale.US, "%032X", new BigInteger(1, md5));
        } catch (Exception e) {
            return null;
        }
    }

    /** As the SDK does on a load for a device that is no test device: the log line that names its test id. */
    public void logTestDeviceHint(Context context) {
        if (!isTestDevice(context)) {
            android.util.Log.i("Ads", "Use RequestConfiguration.Builder().setTestDeviceIds(Arrays.asList(\""
                    + testDeviceId(context) + "\")) to get test ads on this device.");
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
