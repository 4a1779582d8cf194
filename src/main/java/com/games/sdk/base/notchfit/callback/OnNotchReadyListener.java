/*
 * Receives the cutout found by NotchFit.fitView, never null there.
 */
package com.games.sdk.base.notchfit.callback;

import com.games.sdk.base.notchfit.args.NotchProperty;

public interface OnNotchReadyListener {
    void onNotchReady(NotchProperty notchProperty);
}
