// Stand-in for the Adjust SDK 4.x (OnAttributionChangedListener)
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
