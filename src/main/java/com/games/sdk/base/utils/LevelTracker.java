/*
 * Compares the reported level and VIP level with those stored by the previous call. It queues an
 * Adjust event only for a rise, sends Firebase level_up for any change, and then stores the new
 * values as the baseline.
 */
package com.games.sdk.base.utils;

import com.games.sdk.base.report.ReportManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the role's level and VIP level and reports each rise to Adjust (event "level_N" /
 * "vip_level_N") and Firebase.
 */
public class LevelTracker {
    public void updateLevel(int level, int vip) {
        int oldLevel = (int) SdkUtils.getPreference("sdk_tracked_level", 0);
        int oldVip = (int) SdkUtils.getPreference("sdk_tracked_vip_level", 0);
        // Only the new level is named: going from a stored 5 to 7 queues level_7 and not level_6.
        // Because a drop is also stored, a later rise is reported again.
        if (level > oldLevel) {
            ReportManager.queueAdjustEvent("level_" + level, 0d, null, null);
        }
        if (vip > oldVip) {
            ReportManager.queueAdjustEvent("vip_level_" + vip, 0d, null, null);
        }
        if (level != oldLevel || vip != oldVip) {
            Map<String, Object> params = new HashMap<>();
            params.put("level", level);
            params.put("vip_level", vip);
            ReportManager.reportFirebaseEvent("level_up", params);
        }
        SdkUtils.savePreference("sdk_tracked_level", level);
        SdkUtils.savePreference("sdk_tracked_vip_level", vip);
    }
}
