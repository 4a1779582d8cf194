/*
 * Opens the customer-service web page that type selects, in the base class's web view. The address
 * is built from the customer-service host setting, the app config and the logged-in uid. The
 * player token is sent as a request header, not in the address. A missing host closes the screen
 * before anything loads.
 */
package com.games.sdk.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.games.sdk.base.utils.AppConfig;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's customer-service web pages, from the host the setting sdk_customer_service_url names:
 * type "1" the user's questions, "3" customer service, "4" feedback. closeType 1 closes the page
 * on Back at once; otherwise Back first goes back through the page's history.
 */
public class SdkWebActivity extends SdkBaseWebViewActivity {

    String type;
    /**
     * Read from the intent extra with a default of 0, so only an explicit 1 turns off going back
     * through the page history.
     */
    int closeType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra("type");
        closeType = getIntent().getIntExtra("closeType", 0);
        setTitle(getString(R.string.sdk_web_title));

        String host = SdkUtils.getSetting("sdk_customer_service_url");
        // An empty host setting cannot give an address, so the screen logs the error and closes at
        // once.
        if (TextUtils.isEmpty(host)) {
            SdkUtils.logError(TAG, "no customer service address (setting sdk_customer_service_url)");
            finish();
            return;
        }
        setWaitScreen(true);
        webView.loadUrl(pageUrl(host, type), headers());
    }

    /**
     * Strips every trailing slash before adding "/service", so a host ending in "//" still gives a
     * single slash. An empty type becomes "3", and null game code or language are sent as empty
     * values. The result is, for example, host/service?type=3&game_code=g&lang=en, plus &uid=u
     * when a user is logged in.
     */
    static String pageUrl(String host, String type) {
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        AppConfig config = AppConfig.getInstance();
        Uri.Builder b = Uri.parse(host + "/service").buildUpon()
                .appendQueryParameter("type", TextUtils.isEmpty(type) ? "3" : type)
                .appendQueryParameter("game_code", config.gameCode == null ? "" : config.gameCode)
                .appendQueryParameter("lang", config.language == null ? "" : config.language);
        if (SdkGlobals.userInfo != null) {
            b.appendQueryParameter("uid", SdkGlobals.userInfo.uid == null ? "" : SdkGlobals.userInfo.uid);
        }
        return b.build().toString();
    }

    private Map<String, String> headers() {
        Map<String, String> headers = new HashMap<String, String>();
        // The header is added only when a logged-in user has a non-empty token; otherwise the page
        // loads with no extra headers.
        if (SdkGlobals.userInfo != null && !TextUtils.isEmpty(SdkGlobals.userInfo.token)) {
            headers.put("player-token", SdkGlobals.userInfo.token);
        }
        return headers;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through the page history only while closeType is not 1 and the web view
        // can go back; otherwise the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && closeType != 1 && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
