package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;

/**
 * Account security (person center row 1): the account's id and sign-in platform, binding an email,
 * a phone number or a platform's user (SdkBindActivity), and switching account, which hands back "from" =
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

        bindRow(R.id.sdk_personal_bind_email, "email", true);
        bindRow(R.id.sdk_personal_bind_phone, "phone", true);
        bindRow(R.id.sdk_personal_bind_google, "google", true);
        bindRow(R.id.sdk_personal_bind_facebook, "facebook", true);
        bindRow(R.id.sdk_personal_bind_twitter, "twitter", true);
        bindRow(R.id.sdk_personal_bind_line, "line", (Boolean) SdkUtils.getPreference("isShowLine", false));
        bindRow(R.id.sdk_personal_bind_vk, "vk", (Boolean) SdkUtils.getPreference("isShowVK", false));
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

    /** A bind row, shown where the game offers that sign-in (LINE and VK as on the login screen). */
    private void bindRow(int id, final String platform, boolean shown) {
        View row = findViewById(id);
        row.setVisibility(shown ? View.VISIBLE : View.GONE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SdkPersonalInfoActivity.this, SdkBindActivity.class)
                        .putExtra("platform", platform).putExtra("formtype", "sdk"), REQUEST_BIND);
            }
        });
    }
}
