/*
 * Starts a store purchase: it reads the product extras, forwards them to the sandbox shop in
 * sandbox mode, and otherwise checks the product id, login and payment interface. It then asks the
 * game's payment interface for an extension value, places the order through
 * AccountService.placeOrder and opens GoogleBillingActivity for a result. Every outcome reached
 * through finishWith hides the wait screen, reports through SdkUtils.notifyPayResult keyed by
 * productId, and closes this screen. The steps run in order, because each one starts only from the
 * previous step's callback.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.SdkCallback;
import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.base.entity.PayInfoDetail;
import com.games.sdk.base.entity.PlacedOrderInfo;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * SdkPlatform.purchase: gets the game's extension value (its pre-order id), places the order with
 * the server and hands it to the store screen (GoogleBillingActivity), whose result goes to the
 * game's paymentCallback. In sandbox mode the sandbox shop takes the purchase instead.
 */
public class SdkPayCheck extends SdkBaseActivity {

    public static final String TAG = "SdkPayCheck";

    /**
     * The purchase extras, kept as strings exactly as the intent carries them; coins is turned
     * into a number only in placeOrder.
     */
    String productId;
    String revenue;
    String coins;
    String currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        productId = in.getStringExtra("inAppProductID");
        revenue = in.getStringExtra("revenue");
        coins = in.getStringExtra("coins");
        currency = in.getStringExtra("currency");

        // The sandbox branch comes before every check, so an empty product id or a logged-out user
        // still reaches the sandbox shop, and this screen reports no pay result itself in that
        // case.
        if (SdkUtils.isSandboxMode()) {
            startActivity(new Intent(this, SdkSandboxPayShopActivity.class)
                    .putExtra("inAppProductID", productId)
                    .putExtra("revenue", revenue)
                    .putExtra("coins", coins)
                    .putExtra("currency", currency));
            finish();
            return;
        }
        if (TextUtils.isEmpty(productId)) {
            finishWith(SdkPlatformConstant.RESULT_FAIL, "Please put product id.");
            return;
        }
        // The order needs a logged-in user, because AccountService adds the user's uid and token
        // to every request body.
        if (!SdkUtils.isLoggedIn()) {
            finishWith(SdkPlatformConstant.RESULT_FAIL, getString(R.string.sdk_login_notice_31));
            return;
        }
        // The extension value comes from the game's payment interface, so without one registered
        // the purchase cannot go on.
        if (SdkGlobals.paymentInterface == null) {
            finishWith(SdkPlatformConstant.RESULT_FAIL, "SdkPlatform.setSdkPaymentInterfaceImpl first");
            return;
        }
        // The wait screen stays up across the extension call, the order call and the store screen,
        // until finishWith hides it.
        setWaitScreen(true);
        // The platform name "google" and an empty third argument ask the game for the extension
        // value of this product.
        SdkGlobals.paymentInterface.getExtendValue("google", productId, "", new SdkCallback() {
            @Override
            public void success(Object result) {
                // A null answer becomes an empty extension value instead of failing the purchase.
                placeOrder(result == null ? "" : result.toString());
            }

            @Override
            public void error(String result) {
                SdkUtils.logError(TAG, "getExtendValue: " + result);
                finishWith(SdkPlatformConstant.RESULT_FAIL, result);
            }
        });
    }

    private void placeOrder(String ext) {
        int coinCount = 0;
        try {
            // The coin extra may be a decimal string and is truncated, so "12.9" gives 12. A null
            // or non-numeric extra throws and leaves the count at 0.
            coinCount = (int) Double.parseDouble(coins);
        } catch (Exception e) {
            // no coin count given
        }
        AccountService.getInstance().placeOrder(productId, revenue, currency, coinCount, ext, new RequestCallback() {
            @Override
            public void success(Object data, String code, String msg) {
                JSONObject d = (JSONObject) data;
                Gson gson = new Gson();
                // A missing "pay_info" object gives optJSONObject null, String.valueOf turns that
                // into "null", and Gson parses "null" to null, which the check below then treats
                // as failure.
                PayInfoDetail payInfo = gson.fromJson(String.valueOf(d.optJSONObject("pay_info")), PayInfoDetail.class);
                PlacedOrderInfo order = gson.fromJson(String.valueOf(d.optJSONObject("order")), PlacedOrderInfo.class);
                if (payInfo == null || order == null) {
                    finishWith(SdkPlatformConstant.RESULT_FAIL, getString(R.string.sdk_pay_notice3));
                    return;
                }
                Intent intent = new Intent(SdkPayCheck.this, GoogleBillingActivity.class);
                intent.putExtra("payInfo", payInfo);
                intent.putExtra("sdkOrderInfo", order);
                // The store screen's result comes back through onActivityResult under
                // REQUEST_CODE_GOOGLEPAY.
                startActivityForResult(intent, SdkPlatformConstant.REQUEST_CODE_GOOGLEPAY);
            }

            @Override
            public void fail(String code, String msg) {
                // The server's message is preferred; when it is empty the error code is shown
                // instead.
                finishWith(SdkPlatformConstant.RESULT_FAIL, TextUtils.isEmpty(msg) ? code : msg);
            }

            @Override
            public void exception(Exception e) {
                finishWith(SdkPlatformConstant.RESULT_EXCEPTION, getString(R.string.sdk_common_net_exception));
            }

            @Override
            public void oAuthFail() {
                // The failure is reported here directly rather than through finishWith, and
                // authFailHandler then handles the expired token.
                SdkUtils.notifyPayResult(productId, SdkPlatformConstant.RESULT_FAIL, getString(R.string.sdk_token_auth_fail_notice));
                authFailHandler();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The store screen's result code is passed through unchanged as the pay result, and a
        // missing result intent gives an empty message.
        if (requestCode == SdkPlatformConstant.REQUEST_CODE_GOOGLEPAY) {
            finishWith(resultCode, data == null ? "" : data.getStringExtra("message"));
        }
    }

    /**
     * Shared exit for the paths that end the purchase here: it hides the wait screen, tells the
     * game the result for productId, and closes the screen.
     */
    private void finishWith(int resultCode, String msg) {
        setWaitScreen(false);
        SdkUtils.notifyPayResult(productId, resultCode, msg);
        finish();
    }
}
