/*
 * Shows the e-PIN text from the logged-in user's info, or nothing when no user is logged in.
 */
package com.games.sdk.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.games.sdk.base.utils.SdkGlobals;

/**
 * e-PIN (person center row 8): the e-PIN information the server gave the logged-in user.
 */
public class SdkPayEpinActivity extends SdkBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_pay_epin);
        initializeToolbar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString(R.string.sdk_pay_epin_title));
        TextView info = (TextView) findViewById(R.id.sdk_pay_epin_info);
        // epinInfo is filled from the login answer's "epin_info", which is empty when the server
        // sent none.
        info.setText(SdkGlobals.userInfo == null ? "" : SdkGlobals.userInfo.epinInfo);
    }
}
