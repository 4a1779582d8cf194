// Stand-in for the Adjust SDK 4.x (Adjust): sends nothing; records the config, events and sharing it is given; the attribution is what a run or test sets
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {

    public static volatile AdjustConfig config;
    public static volatile boolean resumed;
    public static final List<AdjustEvent> trackedEvents = Collections.synchronizedList(new ArrayList<AdjustEvent>());
    public static final List<AdjustThirdPartySharing> thirdPartySharing = Collections.synchronizedList(new ArrayList<AdjustThirdPartySharing>());
    public static final List<String> referrers = Collections.synchronizedList(new ArrayList<String>());

    private static volatile AdjustAttribution attribution;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        thirdPartySharing.add(sharing);
    }

    /** Null until an attribution arrives (set by the run or test). */
    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    /** The run or test sets the install's attribution; the configured listener hears of it, as with the SDK. */
    public static void setAttribution(AdjustAttribution newAttribution) {
        attribution = newAttribution;
        AdjustConfig c = config;
        if (c != null && c.onAttributionChangedListener != null) {
            c.onAttributionChangedListener.onAttributionChanged(newAttribution);
        }
    }
}
