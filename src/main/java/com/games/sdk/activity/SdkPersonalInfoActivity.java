package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.games.sdk.base.utils.SdkGlobals;

/**
 * Account security (person center row 1): the account's id and sign-in platform, binding an email
 * or a phone number (SdkBindActivity), and switching account, which hands back "from" =
 * "bind-to-switch" so that the person center switches.
 */
public class SdkPersonalInfoActivity extends SdkBaseActivity {

    static final int REQUEST_BIND = 65534;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_personal_info);
        initializeToolbar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString(R.string.sdk_personal_info_title));

        findViewById(R.id.sdk_personal_bind_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind("email");
            }
        });
        findViewById(R.id.sdk_personal_bind_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind("phone");
            }
        });
        findViewById(R.id.sdk_personal_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("from", "bind-to-switch"));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView account = (TextView) findViewById(R.id.sdk_personal_account);
        if (SdkGlobals.userInfo != null) {
            account.setText("ID:" + SdkGlobals.userInfo.uid + "\n" + SdkGlobals.userInfo.platform);
        }
    }

    private void bind(String platform) {
        startActivityForResult(new Intent(this, SdkBindActivity.class)
                .putExtra("platform", platform).putExtra("formtype", "sdk"), REQUEST_BIND);
    }
}
