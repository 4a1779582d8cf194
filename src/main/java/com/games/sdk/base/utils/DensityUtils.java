/*
 * Converts density-independent pixels to whole screen pixels for the SDK's views.
 */
package com.games.sdk.base.utils;

import android.content.Context;

public class DensityUtils {

    public static int dp2px(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 2.5 dp at density 1.5 gives
        // 3.75 + 0.5 = 4.25, so the result is 4.
        return (int) (dp * density + 0.5f);
    }
}
