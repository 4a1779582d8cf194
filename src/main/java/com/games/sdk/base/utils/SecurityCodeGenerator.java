package com.games.sdk.base.utils;

import android.text.TextUtils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The person center's security code: a 6-digit one-time code (HOTP truncation, RFC 4226) from the
 * user's security key over the uid and the current 30-second window, so it changes every 30 s.
 */
public class SecurityCodeGenerator {

    public static final long PERIOD_MS = 30000L;

    public String generate(String uid, String securityKey) {
        return generate(uid, securityKey, System.currentTimeMillis());
    }

    public String generate(String uid, String securityKey, long timeMillis) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(securityKey)) {
            return "";
        }
        try {
            long window = timeMillis / PERIOD_MS;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(securityKey.getBytes("UTF-8"), "HmacSHA1"));
            byte[] hash = mac.doFinal((uid + ":" + window).getBytes("UTF-8"));
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1000000);
        } catch (Exception e) {
            return "";
        }
    }
}
