// Stand-in for the TikTok Business SDK (com.tiktok.TikTokBusinessSdk): sends nothing; records the config and events it is given
package com.tiktok;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TikTokBusinessSdk {

    public static class TTConfig {
        public String appId;
        public String ttAppId;

        public TTConfig(Context context) {
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }
    }

    /** One tracked event: {name, properties JSON or null}. */
    public static final List<String[]> trackedEvents = Collections.synchronizedList(new ArrayList<String[]>());
    public static volatile TTConfig config;

    public static void initializeSdk(TTConfig ttConfig) {
        config = ttConfig;
    }

    public static boolean isInitialized() {
        return config != null;
    }

    /**
     * Only recorded in trackedEvents; the real SDK sends the event to TikTok.
     */
    public static void trackEvent(String event) {
        trackedEvents.add(new String[]{event, null});
    }

    public static void trackEvent(String event, JSONObject properties) {
        trackedEvents.add(new String[]{event, properties == null ? null : properties.toString()});
    }
}
