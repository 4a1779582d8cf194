package com.games.sdk.core.pay;

import android.net.Uri;
import android.text.TextUtils;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.base.net.AccountService;

/**
 * The store-purchase side of the SDK server for the ONE store screen and the survey page:
 * reports a store purchase to the server, and turns an address the game gives into a full URL.
 */
public class HuaweiPurchaseClient {

    private static final HuaweiPurchaseClient instance = new HuaweiPurchaseClient();

    public static HuaweiPurchaseClient getInstance() {
        return instance;
    }

    /**
     * Sends the purchase to the server for verification and delivery; reportType 2 for a purchase
     * just made, 3 for one left over from before.
     */
    public void reportOrder(String purchaseId, int reportType, RequestCallback callback) {
        AccountService.getInstance().reportOrder(purchaseId, reportType, callback);
    }

    /**
     * An absolute http(s) address as it is, a path ("/...") on the SDK server; null for nothing
     * usable.
     */
    public String resolveUrl(String data) {
        if (data == null || TextUtils.isEmpty(data.trim())) {
            return null;
        }
        String url = data.trim();
        String scheme = Uri.parse(url).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return url;
        }
        if (url.startsWith("/")) {
            String base = AccountService.getInstance().getBaseUrl();
            return TextUtils.isEmpty(base) ? null : base + url;
        }
        return null;
    }
}
