/*
 * Sends each non-null Adjust attribution to ReportManager as an sdk_attribution mdata event
 * carrying its network, campaign, adgroup, creative and adid.
 */
package com.games.sdk.base.utils;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.games.sdk.base.report.ReportManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Adjust's install attribution, reported to mdata as sdk_attribution when it arrives or changes.
 */
public class AttributionListener implements OnAttributionChangedListener {
    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {
        if (attribution == null) {
            return;
        }
        // Fields Adjust leaves unset go in as null values, which HashMap accepts.
        Map<String, Object> params = new HashMap<>();
        params.put("network", attribution.network);
        params.put("campaign", attribution.campaign);
        params.put("adgroup", attribution.adgroup);
        params.put("creative", attribution.creative);
        params.put("adid", attribution.adid);
        ReportManager.reportMData("sdk_attribution", params, null);
    }
}
