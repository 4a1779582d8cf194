/*
 * Drives the game's purchase calls through AndroidHost console lines against a StandInServer, then
 * checks what reached Unity in UnityPlayer.sentMessages and what the server's javasdk.orders table
 * holds. Each test starts with startLoggedIn, which sets BuildConfig.SAND_BOX, starts server and
 * game, grants, logs in, sets a role and then clears the Unity messages, so only the purchase's
 * own answers are counted. BillingClient and UnityPlayer.sentMessages are static and outlive a
 * test, so setUp and tearDown reset them, and tearDown also restores SAND_BOX. The last test sets
 * GoogleBillingActivity's fields by reflection on an activity whose create is never called.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.sdk.callback.RequestCallback;
import com.games.sdk.activity.GoogleBillingActivity;
import com.games.sdk.base.entity.PayInfoDetail;
import com.games.sdk.base.entity.PlacedOrderInfo;
import com.games.sdk.base.net.AccountService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.host.AndroidHost;
import standin.server.StandInServer;

/**
 * The game's purchases as Unity calls them (deposit, getProductData) on a logged-in player, in
 * sandbox mode (the sandbox shop) and in store mode (SdkPayCheck, then the Google Play screen,
 * which stops at its public-key check: this build has no key), and a store purchase that a test
 * sets, taken up behind that check: bought, acknowledged, verified by the server and consumed.
 */
@RunWith(RobolectricTestRunner.class)
public class DepositTest {
    /**
     * Started by startLoggedIn, so it is still null in a test that fails before that point;
     * tearDown checks for that.
     */
    private StandInServer server;
    private AndroidHost host;

    @Before
    public void setUp() {
        // BillingClient keeps registered products, owned purchases and the next purchase behind
        // static calls, so an earlier test's products would otherwise still answer here.
        BillingClient.reset();
        // Static list of messages sent to Unity; each entry is an array whose [1] is the method
        // and [2] the payload, as sent() reads them.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void tearDown() {
        // Puts back the sandbox switch that startLoggedIn changed: true unless the game.sandbox
        // property is exactly "false", so an unset property gives true.
        BuildConfig.SAND_BOX = !"false".equals(System.getProperty("game.sandbox"));
        BillingClient.reset();
        if (server != null) server.stop();
    }

    /** Starts the game in the given mode, grants, logs in (device account) and sets the role. */
    private void startLoggedIn(boolean sandbox) throws Exception {
        // Set before MainActivity starts, so the game runs the whole test in the requested mode.
        BuildConfig.SAND_BOX = sandbox;
        server = StandInServer.start(0);
        // Points UnityGame at this server before the game starts, so login and orders go to it.
        UnityGame.useServer(server);
        host = new AndroidHost(MainActivity.class);
        host.start(MainActivity.class);
        host.pump(300);
        // Grants the permissions asked for at start; login is run only after that.
        host.run(":grant");
        host.pump(300);
        host.run("login");
        host.pump(500);
        // Login must have sent AccountLogin to Unity, else the purchase calls below would run with
        // no logged-in player.
        assertFalse(sent("AccountLogin").isEmpty());
        host.run("setRoleInfo {\"serverId\":\"s1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"3\"}");
        // Drops the login's messages so the counts of OnPayResult start from zero.
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void sandboxDepositConfirmedPaysTheServersOrderAndDropsASecondDepositMeanwhile() throws Exception {
        startLoggedIn(true);
        host.run("deposit com.game.gems60 0.99 60 USD pre-001");
        host.pump(500);
        // The first sandbox deposit opens a confirm dialog, found by its button text.
        assertNotNull("the confirm dialog", host.find("继续支付"));
        // A second deposit while the first dialog is open; the checks below expect it dropped: no
        // result and no order for pre-002.
        host.run("deposit com.game.gems300 4.99 300 USD pre-002");
        host.pump(300);
        // Presses the confirm dialog's button, which pays pre-001's order.
        host.run(":click 继续支付");
        host.pump(500);

        List<String> results = sent("OnPayResult");
        // Exactly one OnPayResult: pre-001's with result "1"; the dropped deposit sent none.
        assertEquals(1, results.size());
        JSONObject result = new JSONObject(results.get(0));
        assertEquals("1", result.getString("result"));
        assertEquals("pre-001", result.getString("preOrderId"));
        // Copies the table's values into a list so the single order can be read by index.
        List<JsonObject> orders = new ArrayList<>(server.store().<JsonObject>table("javasdk.orders").values());
        assertEquals("the dropped deposit placed no order", 1, orders.size());
        // The order's ext holds the preOrderId given to deposit, which ties the server order to
        // the game's pre-order.
        assertEquals("pre-001", orders.get(0).get("ext").getAsString());
        assertEquals("com.game.gems60", orders.get(0).get("product_id").getAsString());
        assertEquals("paid", orders.get(0).get("status").getAsString());
    }

    @Test
    public void storeDepositStopsAtTheKeyCheckReportsFailureAndFreesTheSlot() throws Exception {
        startLoggedIn(false);
        // The price is in micro-units: 990000 / 1000000 = 0.99, matching the "$0.99" text.
        BillingClient.registerProduct("com.game.gems60", "inapp", "Gems", "$0.99", 990000, "USD");
        host.run("deposit com.game.gems60 0.99 60 USD pre-001");
        host.pump(500);
        // Run after the first deposit has failed; that it gets its own result shows the failure
        // freed the slot, unlike the dropped sandbox deposit.
        host.run("deposit com.game.gems60 0.99 60 USD pre-002");
        host.pump(500);

        List<String> results = sent("OnPayResult");
        // One result per deposit, in call order; "0" marks the failure.
        assertEquals(2, results.size());
        assertEquals("0", new JSONObject(results.get(0)).getString("result"));
        assertEquals("pre-001", new JSONObject(results.get(0)).getString("preOrderId"));
        assertEquals("pre-002", new JSONObject(results.get(1)).getString("preOrderId"));
        // Both orders were placed but none reached paid, since no purchase ran.
        for (JsonObject order : server.store().<JsonObject>table("javasdk.orders").values()) {
            assertEquals("placed", order.get("status").getAsString());
        }
        // Two orders: the second deposit was not dropped.
        assertEquals(2, server.store().<JsonObject>table("javasdk.orders").size());
    }

    @Test
    public void getProductDataSendsEachProductWithItsStorePrice() throws Exception {
        startLoggedIn(false);
        BillingClient.registerProduct("a", "inapp", "A", "$0.99", 990000, "USD");
        BillingClient.registerProduct("b", "inapp", "B", "$4.99", 4990000, "USD");
        // getProductData takes a JSON array of product ids.
        host.run("getProductData [\"a\",\"b\"]");
        host.pump(300);

        List<String> data = sent("OnGetProductData");
        assertEquals(1, data.size());
        // One message with a JSON array in the requested order, each entry carrying the id and the
        // store's formatted price rather than the micros.
        assertEquals("[{\"productId\":\"a\",\"price\":\"$0.99\"},{\"productId\":\"b\",\"price\":\"$4.99\"}]", data.get(0));
    }

    /**
     * The Google Play screen from the point after its checks (the public-key check stays in force
     * and is not passed: the screen is not created, the test gives it what onCreate reads after
     * the check): a purchase the test sets is bought, acknowledged with the order's payload,
     * verified by the server, stored and consumed, and the screen ends paid.
     */
    @Test
    public void aPurchaseTheTestSetsIsVerifiedAndConsumed() throws Exception {
        startLoggedIn(false);
        BillingClient.registerProduct("com.game.gems60", "inapp", "Gems", "$0.99", 990000, "USD");
        // The purchase BillingClient hands back on the next buy: purchaseState 0 and acknowledged
        // false, so the acknowledge step has something to do.
        BillingClient.setNextPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"com.game.gems60\","
                + "\"purchaseToken\":\"tok-1\",\"purchaseState\":0,\"acknowledged\":false}", "sig"));
        // AtomicReference because the callback may run off the test's thread; the loop below polls
        // it.
        AtomicReference<JSONObject> placed = new AtomicReference<>();
        // Places the order directly to get the pay_info and order that the screen would read from
        // its intent.
        AccountService.getInstance().placeOrder("com.game.gems60", "0.99", "USD", 60, "pre-001", new RequestCallback() {
            public void success(Object data, String code, String msg) { placed.set((JSONObject) data); }
            public void fail(String code, String msg) { }
            public void exception(Exception e) { }
            public void oAuthFail() { }
        });
        // Up to 100 pumps of 50, about 5 s; if no answer came, placed.get() below is null and the
        // next line throws a NullPointerException.
        for (int i = 0; i < 100 && placed.get() == null; i++) host.pump(50);
        Gson gson = new Gson();
        PayInfoDetail payInfo = gson.fromJson(placed.get().getJSONObject("pay_info").toString(), PayInfoDetail.class);
        PlacedOrderInfo order = gson.fromJson(placed.get().getJSONObject("order").toString(), PlacedOrderInfo.class);

        // create() is never called, so onCreate and its key check do not run; the intent is
        // attached anyway.
        ActivityController<GoogleBillingActivity> controller = Robolectric.buildActivity(GoogleBillingActivity.class,
                new Intent().putExtra("payInfo", payInfo).putExtra("sdkOrderInfo", order));
        // The fields set below hold what onCreate would assign after its check; set() finds each
        // by name, so renaming a field breaks this test only at run time.
        GoogleBillingActivity screen = controller.get();
        set(screen, "hostActivity", screen);
        set(screen, "handler", new GoogleBillingActivity.PurchaseHandler(screen));
        set(screen, "payInfo", payInfo);
        set(screen, "placedOrderInfo", order);
        set(screen, "payOrderId", order.sdk_order_id);
        set(screen, "productId", payInfo.product_id);
        set(screen, "billingType", BillingClient.SkuType.INAPP);
        // PurchasesUpdateListener is a non-public inner class, so it is built through its
        // constructor that takes the outer activity.
        Constructor<?> listener = Class.forName(GoogleBillingActivity.class.getName() + "$PurchasesUpdateListener")
                .getDeclaredConstructor(GoogleBillingActivity.class);
        listener.setAccessible(true);
        // The client reports purchase updates to the screen's own listener, as in the screen's own
        // flow.
        BillingClient client = BillingClient.newBuilder(screen).enablePendingPurchases()
                .setListener((PurchasesUpdatedListener) listener.newInstance(screen)).build();
        // Connects before the screen gets the client; the empty listener ignores the setup answer
        // and the pump gives the connection time.
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult r) { }
            public void onBillingServiceDisconnected() { }
        });
        host.pump(100);
        set(screen, "billingClient", client);
        // querySkuDetails is private and starts the buy, so reflection makes it callable.
        Method buy = GoogleBillingActivity.class.getDeclaredMethod("querySkuDetails");
        buy.setAccessible(true);
        buy.invoke(screen);
        // Runs the app until the screen finishes, at most 100 pumps of 50.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) host.pump(50);

        // -1 is Activity.RESULT_OK: the screen ended paid.
        assertEquals(-1, shadowOf(screen).getResultCode());
        // The server keys orders by sdk_order_id.
        JsonObject stored = server.store().<JsonObject>table("javasdk.orders").get(order.sdk_order_id);
        assertEquals("delivered", stored.get("status").getAsString());
        assertEquals("tok-1", stored.get("purchase_token").getAsString());
        // An empty owned list means the purchase was consumed, not only acknowledged.
        assertTrue("consumed", BillingClient.getOwnedPurchases().isEmpty());
    }

    /**
     * Always looks on GoogleBillingActivity whatever target is; getDeclaredField finds private
     * fields but not inherited ones.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = GoogleBillingActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Payloads sent to Unity for one method, in send order; reads under the list's lock since the
     * app may add to it from other threads.
     */
    private static List<String> sent(String method) {
        List<String> list = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (method.equals(m[1])) list.add(m[2]);
            }
        }
        return list;
    }
}
