package com.games.sdk.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal bar from 0 to 100 (the person center's security-code countdown).
 */
public class SdkProgressBar extends ProgressBar {

    public SdkProgressBar(Context context) {
        this(context, null);
    }

    public SdkProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }
}
