package com.games.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alpha.mpsen.android.MainActivity;
import com.games.sdk.SdkCallback;
import com.games.sdk.SdkPaymentInterface;
import com.games.sdk.SdkPlatform;
import com.games.sdk.base.entity.PayInfoDetail;
import com.games.sdk.base.entity.PlacedOrderInfo;
import com.games.sdk.base.utils.SdkGlobals;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import standin.host.AndroidHost;
import standin.server.StandInServer;

/**
 * The screens of the other SDK version, started by intent as Android starts them, for a player
 * the game has logged in: the survey page, the web page with its JS bridge, and the ONE store
 * purchase screen (taken up behind its public-key check, which this build does not pass).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {
    private StandInServer server;
    private AndroidHost host;

    @Before
    public void logIn() throws Exception {
        PurchaseClient.reset();
        server = StandInServer.start(0);
        server.routeOutsideHostsHere();
        RuntimeEnvironment.getApplication().getSharedPreferences("sdk_settings", 0).edit()
                .putString("sdk_server_url", server.baseUrl()).putString("bi_server_url", server.baseUrl()).commit();
        host = new AndroidHost(MainActivity.class);
        host.start(MainActivity.class);
        host.pump(300);
        // The pumps between host commands give each step's queued work time to run before the next
        // step begins.
        host.run(":grant");
        host.pump(300);
        host.run("login");
        host.pump(500);
        // The role set here (server s1, role r1, level 3) is what the survey test expects back as
        // request headers.
        host.run("setRoleInfo {\"serverId\":\"s1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"3\"}");
        // A token shows the login finished; the token assertions in both WebView tests compare
        // against this value.
        assertNotNull(SdkGlobals.userInfo.token);
    }

    @After
    public void stop() {
        PurchaseClient.reset();
        server.stop();
    }

    @Test
    public void surveyClosesWithoutAnAddressAndLoadsTheGamesAddressWithThePlayerHeaders() throws Exception {
        SdkQuestionnaireActivity none = host.start(SdkQuestionnaireActivity.class);
        host.pump(200);
        // Before the extension value is supplied below, the survey screen gets no address and
        // finishes on its own.
        assertTrue("this game gives no survey address", none.isFinishing());

        // The screen asks the game for its address through getExtendValue; answering msgId
        // "survey" with a relative path checks that the SDK prefixes the server address, so
        // "/survey/7" becomes baseUrl + "/survey/7".
        SdkPlatform.setSdkPaymentInterfaceImpl(new SdkPaymentInterface() {
            public void paymentCallback(String productId, int resultCode, String msg) { }
            public void getExtendValue(String msgId, String sceMsgId, String productId, SdkCallback callback) {
                callback.success("survey".equals(msgId) ? "/survey/7" : "");
            }
            public void decideProductsVisibility(Map<String, Boolean> map, SdkCallback callback) { }
        });
        SdkQuestionnaireActivity survey = host.start(SdkQuestionnaireActivity.class);
        host.pump(200);
        ShadowWebView web = shadowOf(survey.webView);
        assertEquals(server.baseUrl() + "/survey/7", web.getLastLoadedUrl());
        // roleName is sent in setRoleInfo but not checked among the headers.
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        assertEquals(SdkGlobals.userInfo.token, headers.get("player-token"));
        assertEquals("s1", headers.get("serverId"));
        assertEquals("r1", headers.get("userRoleId"));
        assertEquals("3", headers.get("userRoleLevel"));
    }

    @Test
    public void webPageGetsThePlayerTokenAndClosesOnCloseWebView() throws Exception {
        SdkBaseWebViewActivity page = host.start(SdkBaseWebViewActivity.class);
        ShadowWebView web = shadowOf(page.webView);
        web.performSuccessfulPageLoadClientCallbacks();
        page.webView.loadUrl(server.baseUrl() + "/service?type=3");
        // The bridge is fetched from the shadow by its JavaScript name and called by reflection;
        // the third argument is the callback id echoed back in _handleResponse.
        Object bridge = web.getJavascriptInterface("WebViewJavascriptBridgeNative");
        // what the page's script does: WebViewJavascriptBridge.callHandler("getPlayerToken", "", cb)
        bridge.getClass().getMethod("call", String.class, String.class, String.class).invoke(bridge, "getPlayerToken", "", "cb_1");
        host.pump(200);
        assertEquals("WebViewJavascriptBridge._handleResponse(\"cb_1\",\"" + SdkGlobals.userInfo.token + "\");",
                web.getLastEvaluatedJavascript());
        // a link on the page leads to another site: that page gets no token
        page.webView.loadUrl("https://forum.example.org/thread/1");
        bridge.getClass().getMethod("call", String.class, String.class, String.class).invoke(bridge, "getPlayerToken", "", "cb_2");
        host.pump(200);
        // On another host the handler still answers cb_2, but with an empty string in place of the
        // token.
        assertEquals("WebViewJavascriptBridge._handleResponse(\"cb_2\",\"\");", web.getLastEvaluatedJavascript());

        bridge.getClass().getMethod("call", String.class, String.class, String.class).invoke(bridge, "closeWebView", "", "");
        host.pump(200);
        assertTrue(page.isFinishing());
    }

    @Test
    public void oneStoreUnpaidFailsAndAPurchaseTheTestSetsIsReportedAndConsumed() throws Exception {
        // With nothing staged in PurchaseClient, the flow ends with result code 0, which is
        // Activity.RESULT_CANCELED.
        OneBillingActivity unpaid = behindTheKeyCheck();
        // Polls at most 40 times at 50 ms, about 2 s, stopping as soon as the screen finishes.
        for (int i = 0; i < 40 && !unpaid.isFinishing(); i++) host.pump(50);
        assertEquals(0, shadowOf(unpaid).getResultCode());

        // The product id matches the one set in behindTheKeyCheck, and "pid-1" is the value
        // searched for in the server's purchase log.
        PurchaseClient.setNextPurchase(new PurchaseData("ONE-1", "com.alpha.mpsen.android", "com.game.gems60",
                1L, "pid-1", "", "sig"));
        OneBillingActivity paid = behindTheKeyCheck();
        // Allows up to 100 × 50 ms, about 5 s, since reporting and consuming happen before the
        // screen finishes with -1, Activity.RESULT_OK.
        for (int i = 0; i < 100 && !paid.isFinishing(); i++) host.pump(50);
        assertEquals(-1, shadowOf(paid).getResultCode());
        assertTrue("consumed", PurchaseClient.getOwnedPurchases().isEmpty());
        boolean reported = false;
        for (Object entry : server.store().log("javasdk.purchases")) {
            // The |= keeps the flag true once any order_report entry mentions pid-1.
            reported |= entry.toString().startsWith("order_report") && entry.toString().contains("pid-1");
        }
        assertTrue("reported to the server", reported);
    }

    /**
     * The ONE store screen from the point after its checks: the public-key check stays in force
     * and is not passed (the screen is not created); the test gives it what onCreate reads after
     * the check and connects as onCreate does next.
     */
    private OneBillingActivity behindTheKeyCheck() {
        PayInfoDetail payInfo = new PayInfoDetail();
        payInfo.product_id = "com.game.gems60";
        payInfo.price = "0.99";
        payInfo.price_currency = "USD";
        PlacedOrderInfo order = new PlacedOrderInfo();
        order.sdk_order_id = "SO1";
        // get() without create() gives an instance on which onCreate never ran, so each field it
        // would set is filled in by hand below.
        OneBillingActivity screen = Robolectric.buildActivity(OneBillingActivity.class,
                new Intent().putExtra("payInfo", payInfo).putExtra("sdkOrderInfo", order)).get();
        screen.handler = new OneBillingActivity.ActivityHandler(screen);
        screen.payInfo = payInfo;
        screen.orderInfo = order;
        screen.orderId = order.sdk_order_id;
        screen.productId = payInfo.product_id;
        screen.billingClient = new PurchaseClient(screen, screen.publicKey);
        // connect reports to the screen's own connectionListener, so the rest of the flow runs in
        // the activity's code.
        screen.billingClient.connect(screen.connectionListener);
        return screen;
    }
}
