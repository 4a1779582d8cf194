// Stand-in for the TikTok Open SDK (TikTokOpenApiFactory): keeps the config it was given
package com.bytedance.sdk.open.tiktok;

public class TikTokOpenApiFactory {
    public static volatile TikTokOpenConfig config;

    public static boolean init(TikTokOpenConfig openConfig) {
        if (openConfig == null || openConfig.clientKey == null || openConfig.clientKey.isEmpty()) {
            return false;
        }
        config = openConfig;
        return true;
    }
}
