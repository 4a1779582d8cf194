package com.games.sdk.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * One-way hashes: encrypt turns a device id into the anonymous uuid of reports (MD5, upper-case
 * hex); digest keys the push subscription (SHA-256, lower-case hex).
 */
public class CryptoUtil {
    public static String encrypt(String value) {
        return hash("MD5", value).toUpperCase();
    }

    public static String digest(String value) {
        return hash("SHA-256", value);
    }

    private static String hash(String algorithm, String value) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm)
                    .digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
