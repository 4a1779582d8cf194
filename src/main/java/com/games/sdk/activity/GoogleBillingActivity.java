/*
 * Runs one Google Play purchase or subscription for a single product on its own screen and hands
 * the outcome back to the caller through the activity result. onCreate checks the key, the intent
 * extras and the logged-in role, connects a BillingClient, and then looks for an already owned
 * purchase of the same product. Only when none is found does it fetch product details and open the
 * Play purchase sheet. Every purchase, old or new, goes through handlePurchase: it is
 * acknowledged, read back, verified with the game server through AccountService and, for in-app
 * products, consumed, with the callbacks posting to PurchaseHandler for UI work and finishing. The
 * shared billingReady flag tells each step whether it is handling a leftover purchase (true) or
 * the one just bought (false).
 */
package com.games.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.sdk.callback.RequestCallback;
import com.games.sdk.base.db.OrderStore;
import com.games.sdk.base.entity.AdjustReportEvent;
import com.games.sdk.base.entity.PayInfoDetail;
import com.games.sdk.base.entity.PlacedOrderInfo;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.report.ReportManager;
import com.games.sdk.base.utils.AppConfig;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Started with a payInfo extra and an optional sdkOrderInfo extra. Result codes passed to
 * setResult are 0 on failure, -1 on success, 1 when the payment went through but was not credited
 * or failed Google verification, 2 on cancel, 3 when the player stops waiting for a pending
 * payment, and 11 when the player declines to retry verification or the page closed first.
 */
public class GoogleBillingActivity extends SdkBaseActivity {

    /**
     * Created only when Play services are available and otherwise stays null, which is why
     * onDestroy checks it before ending the connection.
     */
    private BillingClient billingClient;
    /**
     * Refers to this same activity and is used as the activity that launchBillingFlow opens the
     * Play sheet from.
     */
    private Activity hostActivity;
    // Public key of the app for Google Play
    private String publicKey = "";
    // The unique identifier of the product
    String productId;
    // The type of product
    String billingType;

    /**
     * Product being bought, read from the intent. Its product_id, type, price, currency and
     * virtual goods feed the SKU query and the developer payload.
     */
    PayInfoDetail payInfo;
    /**
     * SDK order placed before billing. It may be absent, and then payOrderId stays empty.
     */
    PlacedOrderInfo placedOrderInfo;

    /**
     * Receives the messages posted from billing and network callbacks, so dialogs, toasts and
     * finishing all go through handleMessage.
     */
    PurchaseHandler handler;
    /**
     * Kept so that a newer retry dialog replaces an older one and onDestroy can dismiss it.
     */
    AlertDialog retryDialog;
    /**
     * Kept so that the repeating pending dialog replaces its previous copy and onDestroy can
     * dismiss it.
     */
    AlertDialog pendingDialog;

    /**
     * Set true when the billing connection is ready and set false when querySkuDetails starts a
     * fresh purchase, so true means the purchase in hand was found already owned at startup. It
     * decides the payload source, the report type (13 or 12 for pending, 2 or 3 for verification)
     * and whether consuming leads on to buying the current product.
     */
    AtomicBoolean billingReady = new AtomicBoolean(false);
    /**
     * SDK order id taken from sdkOrderInfo and written into the payload as pay_orderid. It stays
     * empty when no order info was passed.
     */
    String payOrderId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_pay_google);
        hostActivity = this;
        handler = new PurchaseHandler(this);

        // The field starts empty, so the key is read from AppConfig here. If it is still empty the
        // screen ends at once with result 0.
        if (TextUtils.isEmpty(publicKey)) {
            publicKey = AppConfig.getInstance().publicKey;
        }

        if (TextUtils.isEmpty(publicKey)) {
            SdkUtils.printWarn("GooglePlayBilling", "Please put your app's public key in res/values/trackinfo.xml.");
            failWithError("Please put your app's public key in res/values/trackinfo.xml.");
            return;
        }

        // payInfo is required by the checks below, while sdkOrderInfo is optional.
        if (getIntent().getExtras() != null) {
            payInfo = (PayInfoDetail) getIntent().getExtras().get("payInfo");
            placedOrderInfo = (PlacedOrderInfo) getIntent().getExtras().get("sdkOrderInfo");
        }

        if (payInfo == null) {
            SdkUtils.printWarn("GooglePlayBilling", "无法获取支付平台套餐.");
            failWithError("参数不对，无法获取支付平台套餐.");
            return;
        }

        if (placedOrderInfo != null) {
            payOrderId = placedOrderInfo.sdk_order_id;
        }

        // productId starts null, so it is filled from payInfo. An empty product id then fails the
        // screen.
        if (TextUtils.isEmpty(productId) && payInfo != null) {
            productId = payInfo.product_id;
        }

        if (TextUtils.isEmpty(productId)) {
            SdkUtils.printWarn("GooglePlayBilling", "Please put product id.");
            failWithError("Please put product id.");
            return;
        }

        // The payload and server verification need the logged-in user's server id and role id, so
        // the purchase is refused before any billing call when either is missing.
        if (SdkGlobals.userInfo == null
                || TextUtils.isEmpty(SdkGlobals.userInfo.serverId)
                || TextUtils.isEmpty(SdkGlobals.userInfo.roleId)) {
            SdkUtils.printWarn("GooglePlayBilling", "Please put game serverid or roleid.");
            failWithError("Please put game server id.");
            return;
        }

        // Only the type rss is treated as a subscription. Every other type is bought as a one-time
        // in-app product.
        if (payInfo.type.equals("rss")) {
            billingType = BillingClient.SkuType.SUBS;
        } else {
            billingType = BillingClient.SkuType.INAPP;
        }

        //  Verify that device's Google Play version.
        final int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // When Play services are missing or outdated, Google's own error dialog is shown with
        // request code 10002 and no billing client is created. Dismissing that dialog ends the
        // screen with result 0.
        if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, googlePlayServicesAvailable, 10002);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SdkUtils.printWarn("GooglePlayBilling", "GooglePlayServicesUtil.showErrorDialogFragment");
                    dialog.dismiss();
                    finishWithResult(0, "Google Play Service 需要升级才能继续支付");
                    // finishWithResult has already closed the page, so this delayed message
                    // repeats the close after 500 ms.
                    handler.sendEmptyMessageDelayed(PurchaseHandler.MSG_CLOSE_CUR_PAGE, 500);
                }
            });
            errorDialog.show();
        } else {
            // Create the billing client
            setWaitScreen(true);
            SdkUtils.printInfo("GooglePlayBilling", "Creating IAB helper.");

            // Pending purchases have to be enabled for the client to build, and they later reach
            // handlePurchase with state PENDING. Results from the Play sheet arrive in
            // PurchasesUpdateListener.
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdateListener())
                    .build();

            // The connection is asynchronous. On success the flow continues in
            // queryExistingPurchases; a setup failure or a later disconnect fails the screen with
            // result 0.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The billing client is ready. You can now make purchases.
                        billingReady.set(true);
                        // Before buying anything, an unfinished purchase of the same product is
                        // looked for, because Play refuses to sell an in-app product that is owned
                        // and not yet consumed.
                        queryExistingPurchases();
                    } else {
                        SdkUtils.printWarn("GooglePlayBilling", "Problem setting up in-app billing: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                        failWithError(getResources().getString(R.string.sdk_pay_google_notice_1));
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect fails the screen whenever it happens, even in the middle of a
                    // purchase, and no reconnection is attempted.
                    SdkUtils.printWarn("GooglePlayBilling", "Problem setting up in-app billing: Billing Service Disconnected");
                    failWithError(getResources().getString(R.string.sdk_pay_google_notice_1));
                }
            });
        }
    }

    /**
     * 查询商品是否已被购买
     */
    private void queryExistingPurchases() {
        // queryPurchases returns Play's locally cached purchases of this type synchronously. This
        // runs at startup and again after a successful acknowledgement, when it finds the
        // just-acknowledged purchase and sends it back through handlePurchase.
        Purchase.PurchasesResult result = billingClient.queryPurchases(billingType);
        SdkUtils.printInfo("GooglePlayBilling", "检查购买成功记录，结果码：" + result.getResponseCode());
        // Only the first purchase whose SKU equals productId is handled, and purchases of other
        // products are left alone. With no match, or with any other response code, the flow moves
        // on to query product details and buy.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK || result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Purchase targetPurchase = null;
            List<Purchase> purchaseItemList = result.getPurchasesList();
            for (Purchase purchase : purchaseItemList) {
                if (productId.equals(purchase.getSku())) {
                    targetPurchase = purchase;
                    SdkUtils.printInfo("GooglePlayBilling", productId + "， 历史交易状态：" + purchase.getPurchaseState());
                    break;
                }
            }

            if (targetPurchase != null) {
                // This is true only during the startup check, so the notice about an earlier order
                // is shown for a leftover purchase but not when the purchase just acknowledged is
                // read back.
                if (billingReady.get()) {
                    Message msg = new Message();
                    msg.what = PurchaseHandler.MSG_ERROR_MESSAGE_UPDATE_PACKS;
                    msg.obj = getResources().getString(R.string.sdk_pay_order_notice_old);
                    handler.sendMessage(msg);
                }
                handlePurchase(targetPurchase);
                return;
            }
        }
        querySkuDetails();
    }

    /**
     * 处理订单状态
     */
    private void handlePurchase(Purchase purchase) {
        // Branches on the purchase state. A PURCHASED purchase is acknowledged first and, once
        // acknowledged, verified with the server; a PENDING one is reported and watched with a
        // dialog; any other state fails the screen.
        SdkUtils.printInfo("GooglePlayBilling", "订单交易状态：" + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { // 已支付
            SdkUtils.printInfo("GooglePlayBilling", "是否已确认订单：" + purchase.isAcknowledged());
            if (!purchase.isAcknowledged()) { // 未确认
                String payload = null;
                // A leftover purchase keeps the payload Play already holds. A new purchase gets a
                // payload built from the current user and product, with the Play order id in its
                // order_id field.
                if (billingReady.get()) {
                    payload = purchase.getDeveloperPayload();
                } else {
                    payload = buildDeveloperPayload(purchase.getSku(), purchase.getOrderId());
                }

                // Acknowledge the purchase if it hasn't already been acknowledged.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .setDeveloperPayload(payload)
                                .build();
                // The acknowledgement callback re-runs queryExistingPurchases, so the purchase
                // returns here already acknowledged and takes the branch below.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgeListener(purchase, payload));
            } else { // 已确认
                // An acknowledged purchase without a payload cannot be tied to a role, so it is
                // reported with code 10 instead of being verified. That report then ends through
                // PurchaseHandler with code 2000006.
                if (TextUtils.isEmpty(purchase.getDeveloperPayload())) {
                    SdkUtils.printInfo("GooglePlayBilling", "Payload为空，作为问题订单上报：" + purchase.getOrderId() + "----" + purchase.getDeveloperPayload());
                    reportPurchaseVerify(purchase, 10);
                    return;
                }
                // Recorded before verification, using the fields read from the payload.
                sendPurchaseStats("sdk_paid_money", purchase.getPurchaseState(), purchase);
                // An in-app purchase is stored locally before the server call so an unverified
                // order is kept. A subscription goes to the subscription endpoint and is never
                // consumed.
                if (BillingClient.SkuType.INAPP.equals(billingType)) { // 内购
                    SdkUtils.printInfo("GooglePlayBilling", "请求支付平台验证订单：" + purchase.getOrderId() + "----" + purchase.getDeveloperPayload());
                    saveOrderToDb(purchase);
                    verifyOrder(purchase, purchase.getDeveloperPayload());
                } else {
                    SdkUtils.printInfo("GooglePlayBilling", "请求支付平台验证订单：" + purchase.getOrderId() + "----" + purchase.getDeveloperPayload());
                    reportSubscription(purchase);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) { // 待定的
            SdkUtils.printInfo("GooglePlayBilling", "待定的订单，作为问题订单上报：" + purchase.getOrderId() + "----" + purchase.getDeveloperPayload());
            // The report takes no callback. The pending dialog first appears after 10 seconds and
            // comes back every 10 seconds for as long as the player chooses to keep waiting.
            reportPendingOrder(purchase);
            handler.sendEmptyMessageDelayed(PurchaseHandler.MSG_SHOW_PENDING_DIALOG, 10000);
        } else {
            // Both branches fail the same way with result 0; only the log line differs between a
            // leftover purchase and a new one.
            if (billingReady.get()) {
                SdkUtils.printWarn("GooglePlayBilling", "旧订单状态码：" + purchase.getPurchaseState());
            } else {
                SdkUtils.printWarn("GooglePlayBilling", "订单无法继续执行，订单状态码：" + purchase.getPurchaseState());
            }
            failWithError(getResources().getString(R.string.sdk_pay_google_notice_3));
        }
    }

    /**
     * 查询商品信息
     */
    private void querySkuDetails() {
        // isPageClose is checked both before and after the asynchronous query, so a closed page
        // ends as a cancel with result 2 instead of opening the purchase sheet.
        if (isPageClose()) {
            onUserCancel();
            return;
        }
        // From here on the purchase counts as a new one, which changes how the payload is built,
        // which report types are sent and what happens after consumption.
        billingReady.set(false);
        SdkUtils.printInfo("GooglePlayBilling", "获取当前商品ID的信息：");
        List<String> skuList = new ArrayList<>();
        // Only the current product is queried, which is why the first entry returned is the one
        // used.
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(billingType);
        // 获取商品信息，成功，失败
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (isPageClose()) {
                            onUserCancel();
                            return;
                        }
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                            SdkUtils.printInfo("GooglePlayBilling", "获取商品信息成功");
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            launchBillingFlow(skuDetails);
                        } else {
                            SdkUtils.printWarn("GooglePlayBilling", "Failed to query inventory: " + billingResult.getDebugMessage());
                            // A failed query, or an empty result, is passed to the handler, which
                            // toasts the message and closes the screen.
                            Message msg = new Message();
                            msg.what = PurchaseHandler.MSG_ERROR_MESSAGE;
                            msg.obj = getResources().getString(R.string.sdk_pay_google_notice_2);
                            handler.sendMessage(msg);
                        }
                    }
                });
    }

    /**
     * 创建 & Payload
     */
    private String buildDeveloperPayload(String skuName, String purchaseToken) {
        // Builds the JSON payload that sendPurchaseStats and the handler later read back with the
        // same keys. The first argument appears only in the log, and callers pass the Play order
        // id as the second one, which lands in order_id. Any exception while reading the user,
        // product or order info is logged and yields an empty string.
        String payload = "";
        try {
            JSONObject req = new JSONObject();
            req.put("order_id", purchaseToken);
            req.put("user_id", SdkGlobals.userInfo.uid);
            req.put("merchant_shop_server_id", SdkGlobals.userInfo.serverId);
            req.put("merchant_shop_server_type", SdkGlobals.userInfo.serverType);
            req.put("user_role_id", SdkGlobals.userInfo.roleId);
            req.put("amount", payInfo.price);
            req.put("statistics_amount", placedOrderInfo.statistics_amount);
            req.put("currency", payInfo.price_currency);
            req.put("pay_orderid", payOrderId);
            req.put("coin", payInfo.virtual_goods);
            req.put("level", SdkGlobals.userInfo.level);
            req.put("vip_level", SdkGlobals.userInfo.vipLevel);
            payload = req.toString();
        } catch (Exception e) {
            e.printStackTrace();
            SdkUtils.printWarn("GooglePlayBilling", "生成payload信息失败：" + skuName + " - " + payOrderId);
        }
        return payload;
    }

    /**
     * Parses the purchase's developer payload back into report fields, so its keys must match
     * buildDeveloperPayload. A missing or non-JSON payload throws in the JSONObject constructor,
     * and the report is then skipped with a warning.
     */
    private void sendPurchaseStats(String label, int resultcode, Purchase purchase) {
        try {
            JSONObject req = new JSONObject(purchase.getDeveloperPayload());
            String user_id = req.optString("user_id");
            String server_id = req.optString("merchant_shop_server_id");
            String server_type = req.optString("merchant_shop_server_type");
            String userRoleId = req.optString("user_role_id");
            String amount = req.optString("amount");
            String statistics_amount = req.optString("statistics_amount");
            String currency = req.optString("currency");
            String payOrderId = req.optString("pay_orderid");
            String orderId = purchase.getOrderId();
            int gold = req.optInt("coin");
            int level = req.optInt("level");
            int vipLevel = req.optInt("vip_level");

            Map<String, Object> values = new HashMap<>();
            values.put("servertype", server_type);
            values.put("product_id", purchase.getSku());
            values.put("payment_channel", "google");
            // A missing amount is reported as 0, while a non-numeric one throws and skips the
            // whole report. For example, amount "4.99" gives cost 4.99.
            values.put("cost", TextUtils.isEmpty(amount) ? 0 : Double.valueOf(amount));
            values.put("currency", currency);
            values.put("value", gold);
            // statistics_amount passes through float before widening to double, so "4.99" is
            // reported as about 4.989999771118164 rather than exactly 4.99.
            values.put("!pay_amount", TextUtils.isEmpty(statistics_amount) ? 0.0 : (double) Float.valueOf(statistics_amount).floatValue());
            values.put("!level", level);
            values.put("!vip_level", vipLevel);
            values.put("pay_order_id", payOrderId);
            values.put("third_party_orderid", orderId);
            values.put("result_code", "" + resultcode);

            // The label marks the stage: sdk_paid_money before verification, sdk_pay_report after
            // the server answers, and sdk_paid after consumption.
            ReportManager.reportMData(label, values, null);
        } catch (Exception e) {
            e.printStackTrace();
            SdkUtils.printWarn("GooglePlayBilling", "Google billing send mdata fail.");
        }
    }

    /**
     * 订单支付流程
     */
    private void launchBillingFlow(SkuDetails skuDetails) {
        // The page may have closed while the details were loading; in that case the flow ends as a
        // cancel rather than opening the Play sheet.
        if (isPageClose()) {
            onUserCancel();
            return;
        }

        // The wait screen covers the gap until the Play sheet appears. The purchase result comes
        // back through PurchasesUpdateListener, not from this method.
        setWaitScreen(true);
        if (SdkGlobals.userInfo == null) {
            SdkUtils.printWarn("GooglePlayBilling", "请重新登录游戏，否则无法开始支付流程。 " + productId);
            failWithError(getString(R.string.sdk_login_notice_31));
            return;
        }

        SdkUtils.printInfo("GooglePlayBilling", "Start purchase " + productId);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The BillingResult returned by this call is not inspected here.
        billingClient.launchBillingFlow(hostActivity, billingFlowParams);
    }

    /**
     * Receives Play's result for the purchase sheet. It tells apart OK, user cancel and
     * already-owned; every other code fails with a generic message.
     */
    private class PurchasesUpdateListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                Purchase purchase = null;
                // Each SKU is compared with productId. An update that carries only other products
                // fails the screen instead of handling them.
                for (Purchase skuPurchase: purchases) {
                    if (skuPurchase.getSku().equals(productId)) {
                        purchase = skuPurchase;
                        break;
                    }
                }
                if (purchase == null) {
                    SdkUtils.printWarn("GooglePlayBilling", "返回的订单信息中，没有与当前商品ID一致的订单，将提示：商品购买失败");
                    failWithError(getResources().getString(R.string.sdk_pay_google_notice_3));
                    return;
                }
                handlePurchase(purchase);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                SdkUtils.printWarn("GooglePlayBilling", "用户主动结束支付操作");
                // Handle an error caused by a user cancelling the purchase flow.
                handler.sendEmptyMessage(PurchaseHandler.MSG_CLOSE_CUR_PAGE);
                finishWithResult(2, "User canceled");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                SdkUtils.printWarn("GooglePlayBilling", "商品已购买过, 错误码：" + billingResult.getResponseCode());
                // Reported as a failure with its own message, and the owned purchase is left for
                // the startup check of a later attempt.
                failWithError(getResources().getString(R.string.sdk_pay_place_order_error_4000013));
            } else {
                // Handle any other error codes.
                SdkUtils.printWarn("GooglePlayBilling", "商品购买失败，错误码：" + billingResult.getResponseCode());
                failWithError(getResources().getString(R.string.sdk_pay_google_notice_3));
            }
        }
    }

    /**
     * Continues the flow after acknowledgePurchase. On OK it reloads purchases so the acknowledged
     * one gets verified; on any other code the purchase is reported as a problem.
     */
    class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
        Purchase purchase;
        String developerPayload;

        AcknowledgeListener(Purchase purchase, String developerPayload) {
            this.purchase = purchase;
            this.developerPayload = developerPayload;
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                SdkUtils.printInfo("GooglePlayBilling", "订单已确认：待验证" + purchase.getOrderId());
                SdkUtils.printInfo("GooglePlayBilling", "商品确认成功, 开始查找并验证订单" + purchase.getOrderId());
                // Reads the purchases again instead of verifying directly, so the purchase goes
                // through handlePurchase in its acknowledged state.
                queryExistingPurchases();
            } else {
                // When acknowledgement fails, the purchase is reported with code 11 and then ends
                // through the same 2000006 path as a purchase with no payload.
                reportPurchaseVerify(purchase, 11);
            }
        }
    }

    /**
     * 保存订单数据
     */
    public void saveOrderToDb(Purchase purchase) {
        // Keeps the purchase in local storage until a successful consumption removes it through
        // deleteByOrderId. saveOrder is tried first and saveOrderFallback only when it returns
        // false. Exceptions are swallowed, so verification carries on either way.
        try {
            // 保存订单信息到本地
            if (OrderStore.saveOrder(purchase)) {
                SdkUtils.printInfo("GooglePlayBilling", "支付订单保存至数据库成功1。");
            } else if (OrderStore.saveOrderFallback(purchase) > 0) { // 保存订单信息到本地兜底
                SdkUtils.printInfo("GooglePlayBilling", "支付订单保存至数据库成功2。");
            } else {
                SdkUtils.printWarn("GooglePlayBilling", "支付订单保存至数据库失败。");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知Google 消耗订单
     */
    private void consumePurchase(Purchase purchase, int resultcode) {
        // Consuming makes an in-app product buyable again. This runs only after the server has
        // answered for the purchase, and resultcode carries the server's code or 2000006.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .setDeveloperPayload(purchase.getDeveloperPayload())
                        .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // ITEM_NOT_OWNED continues the flow like OK, since nothing is left to consume, but
                // only OK deletes the local record and can trigger revenue tracking.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        SdkUtils.printInfo("GooglePlayBilling", "Consumption successful. Provisioning. Purchase.orderID=" + purchase.getOrderId());
                        // Revenue is tracked only when a stored row was actually deleted and the
                        // server code was 1000000 or 1000002, so a consumption with no stored row
                        // reports no revenue.
                        if (OrderStore.deleteByOrderId(purchase.getOrderId()) > 0) {
                            if (resultcode == 1000000 || resultcode == 1000002) {
                                Message msg = new Message();
                                msg.what = PurchaseHandler.MSG_FINISH_PURCHASE;
                                msg.obj = purchase;
                                msg.arg1 = resultcode;
                                handler.sendMessage(msg);
                            }
                        } else {
                            SdkUtils.printWarn("GooglePlayBilling", "delete by orderid=" + purchase.getOrderId());
                        }
                    }
                    // For a leftover purchase, consuming only cleared the way, and the flow goes
                    // on to buy the current product. For a new purchase the flow ends through the
                    // handler.
                    if (billingReady.get()) {
                        SdkUtils.printInfo("GooglePlayBilling", "旧订单消费成功，继续支付当前订单 ");
                        if (isPageClose()) {
                            onUserCancel();
                        } else {
                            // 旧订单已消费，重新查询当前商品信息，并购买
                            querySkuDetails();
                        }
                    } else {
                        // 2000006 comes from reportPurchaseVerify and ends as paid but not
                        // credited, with result 1. Any other code goes to MSG_CONSUME_FINISHED,
                        // which picks the result from that code.
                        if (resultcode == 2000006) {
                            Message msg = new Message();
                            msg.what = PurchaseHandler.MSG_NOTIFY_FAIL_PURCHASE;
                            msg.arg1 = resultcode;
                            handler.sendMessage(msg);
                            SdkUtils.printInfo("GooglePlayBilling", "End consumption flow.");
                        } else {
                            Message msg = new Message();
                            msg.what = PurchaseHandler.MSG_CONSUME_FINISHED;
                            msg.arg1 = resultcode;
                            handler.sendMessage(msg);
                            SdkUtils.printInfo("GooglePlayBilling", "End consumption flow.");
                        }
                    }
                } else {
                    // When consuming fails, the screen closes with an error toast and the local
                    // record is kept.
                    SdkUtils.printWarn("GooglePlayBilling", "Error while consuming: " + billingResult.getDebugMessage());
                    SdkUtils.printWarn("GooglePlayBilling", "订单消费失败，退出当前支付, 是否是旧订单：" + billingReady.get());
                    Message msg = new Message();
                    msg.what = PurchaseHandler.MSG_ERROR_MESSAGE;
                    msg.obj = getResources().getString(R.string.sdk_pay_error_fail);
                    handler.sendMessage(msg);
                }
            }
        };

        // Consume the purchase async
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * 订阅商品验证
     *
     * @param purchase 订单信息
     */
    private void reportSubscription(final Purchase purchase) {

        // 上报订单凭证接口
        AccountService.getInstance().verifySubscription(purchase, billingReady.get() ? 2 : 3, new RequestCallback() {
            // The server's data is parsed as a numeric result code and only used for reporting.
            // Any successful answer ends the screen as a success with result -1.
            @Override
            public void success(Object data, String code, String msg) {
                int resultcode = Integer.valueOf((String) data);
                sendPurchaseStats("sdk_pay_report", resultcode, purchase);
                SdkUtils.printInfo("GooglePlayBilling", "订阅商品确认成功" + purchase.getOrderId() + "----" + purchase.getDeveloperPayload());
                finishWithResult(-1, "商品订阅成功");
                showMessageAndClose(GoogleBillingActivity.this.getString(R.string.sdk_pay_error_success));
            }

            @Override
            public void fail(String code, String msg) {
                // 1000100 is the code recorded for failed responses, exceptions and auth failures
                // alike. Each of them opens the retry dialog through MSG_EXCEPTION_VERIFY.
                sendPurchaseStats("sdk_pay_report", 1000100, purchase);
                Message message = new Message();
                message.what = PurchaseHandler.MSG_EXCEPTION_VERIFY;
                message.obj = purchase;
                handler.sendMessage(message);
            }

            @Override
            public void exception(Exception e) {
                sendPurchaseStats("sdk_pay_report", 1000100, purchase);
                Message message = new Message();
                message.what = PurchaseHandler.MSG_EXCEPTION_VERIFY;
                message.obj = purchase;
                handler.sendMessage(message);
            }

            @Override
            public void oAuthFail() {
                sendPurchaseStats("sdk_pay_report", 1000100, purchase);
                Message message = new Message();
                message.what = PurchaseHandler.MSG_EXCEPTION_VERIFY;
                message.obj = purchase;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 订单凭证基础信息上报
     */
    private void verifyOrder(Purchase purchase, String developerPayload) {
        // 上报订单凭证接口
        AccountService.getInstance().verifyGoogleNotification(purchase, developerPayload, "spliter", billingReady.get() ? 2 : 3, new RequestCallback() {
            // The server answers with a numeric code as a string, and that code decides the next
            // step. The last call argument is 2 for a leftover purchase and 3 for a new one.
            @Override
            public void success(Object data, String code, String msg) {
                Message message = new Message();
                int resultcode = Integer.valueOf((String) data);
                sendPurchaseStats("sdk_pay_report", resultcode, purchase);
                // For a new purchase: "1000002" is consumed, tracked as revenue and finished with
                // -1; "1000001" is consumed, but MSG_CONSUME_FINISHED sets no result for it;
                // "1000006" is consumed and finished with 1; "1000004" keeps the order stored and
                // fails with 0; any unlisted code opens the retry dialog.
                switch (resultcode) {
                    case 1000000:
                    case 1000001:
                    case 1000002:
                    case 1000006: {
                        SdkUtils.printInfo("GooglePlayBilling", "Code=" + resultcode + "; Start consume." + purchase.toString());
                        message.what = PurchaseHandler.MSG_CONSUME;
                        message.arg1 = resultcode;
                        message.obj = purchase;
                        handler.sendMessage(message);
                        break;
                    }
                    // The order is saved locally again and the screen fails with result 0, without
                    // consuming the purchase.
                    case 1000004:
                    case 1000100: {
                        saveOrderToDb(purchase);
                        handler.sendEmptyMessage(PurchaseHandler.MSG_FAIL_PURCHASE);
                        return;
                    }
                    // An unrecognised code is handled like a transport failure, so the player is
                    // offered a retry.
                    default: {
                        message.what = PurchaseHandler.MSG_EXCEPTION_VERIFY;
                        message.obj = purchase;
                        handler.sendMessage(message);
                    }
                }
            }

            @Override
            public void fail(String code, String msg) {
                // A failed request is recorded as 1000100 and offered for retry, and the retry
                // calls verifyOrder again with the same purchase and payload.
                sendPurchaseStats("sdk_pay_report", 1000100, purchase);
                Message message = new Message();
                message.what = PurchaseHandler.MSG_EXCEPTION_VERIFY;
                message.obj = purchase;
                handler.sendMessage(message);
            }

            @Override
            public void exception(Exception e) {
                sendPurchaseStats("sdk_pay_report", 1000100, purchase);
                Message message = new Message();
                message.what = PurchaseHandler.MSG_EXCEPTION_VERIFY;
                message.obj = purchase;
                handler.sendMessage(message);
            }

            @Override
            public void oAuthFail() {
                sendPurchaseStats("sdk_pay_report", 1000100, purchase);
                Message message = new Message();
                message.what = PurchaseHandler.MSG_EXCEPTION_VERIFY;
                message.obj = purchase;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 服务器上报google订单凭证
     */
    public void reportPurchaseVerify(Purchase purchase, int errorCode) {
        // Sends a problem purchase to the server log, with code 10 for acknowledged without a
        // payload and 11 for failed acknowledgement. On success an in-app purchase is consumed
        // with code 2000006; on any failure the screen finishes with result 1 and a
        // paid-but-not-credited toast.
        AccountService.getInstance().reportPurchaseLog(purchase, errorCode, new RequestCallback() {
            @Override
            public void success(Object data, String code, String msg) {
                Message message = new Message();
                message.what = PurchaseHandler.MSG_NOTIFY_PROVIDE_SUCCESS;
                message.arg1 = 2000006;
                message.obj = purchase;
                handler.sendMessage(message);
            }

            @Override
            public void fail(String code, String msg) {
                Message message = new Message();
                message.what = PurchaseHandler.MSG_NOTIFY_FAIL_PURCHASE;
                message.arg1 = 2000006;
                handler.sendMessage(message);
            }

            @Override
            public void exception(Exception e) {
                Message message = new Message();
                message.what = PurchaseHandler.MSG_NOTIFY_FAIL_PURCHASE;
                message.arg1 = 2000006;
                handler.sendMessage(message);
            }

            @Override
            public void oAuthFail() {
                Message message = new Message();
                message.what = PurchaseHandler.MSG_NOTIFY_FAIL_PURCHASE;
                message.arg1 = 2000006;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 服务器上报pending交易凭证
     */
    public void reportPendingOrder(Purchase purchase) {
        // Report type 13 marks a leftover pending purchase and is sent with an empty payload. Type
        // 12 marks a new one and carries a freshly built payload.
        String payload = "";
        String reportType = "12";
        if (billingReady.get()) {
            reportType = "13";
        } else {
            payload = buildDeveloperPayload(purchase.getSku(), purchase.getOrderId());
        }
        // This call takes no callback, so a failed report does not change the flow.
        AccountService.getInstance().reportPurchasePayload(purchase, payload, reportType);
    }

    /**
     * Puts the text under the message extra, sets it as the caller's result with the given code,
     * and then closes the screen.
     */
    private void finishWithResult(int resultCode, String data) {
        Intent intent = new Intent();
        intent.putExtra("message", data);
        setResult(resultCode, intent);
        close();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * We're being destroyed. It's important to dispose of the helper here!
     */
    @Override
    public void onDestroy() {
        // Ends the billing connection and dismisses any retry or pending dialog so neither
        // outlives the window.
        super.onDestroy();

        SdkUtils.printInfo("GooglePlayBilling", "Destroying helper.");
        if (billingClient != null) {
            billingClient.endConnection();
        }

        if (retryDialog != null) {
            retryDialog.dismiss();
            retryDialog = null;
        }

        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }


    }

    /**
     * Common failure exit: it logs the message, sets result 0 with it, shows it as a toast and
     * closes the screen.
     */
    void failWithError(String msg) {
        SdkUtils.printWarn("GooglePlayBilling", "**** TrivialDrive Error: " + msg);
        finishWithResult(0, msg);
        showMessageAndClose(msg);
    }

    /**
     * Shows the toast on the application context and sets no result of its own.
     */
    void showMessageAndClose(String message) {
        SdkUtils.showToast(getApplicationContext(), message);
        close();
    }

    /**
     * Hides the wait screen before finishing so it is not left visible.
     */
    void close() {
        setWaitScreen(false);
        finish();
    }

    /**
     * Static handler that holds the activity only through a weak reference, so messages arriving
     * after the activity is collected are dropped. It handles messages on the thread it was
     * created on, which is the main thread from onCreate.
     */
    public static class PurchaseHandler extends Handler {
        private WeakReference<GoogleBillingActivity> mOuter;
        /**
         * Values for msg.what; each one is matched by its own case in handleMessage.
         */
        public static final int MSG_FAIL_PURCHASE = 2;
        public static final int MSG_CONSUME = 100;
        public static final int MSG_NOTIFY_PROVIDE_SUCCESS = 101;
        public static final int MSG_NO_NOTIFY_SUCCESS = 103;
        public static final int MSG_NOTIFY_FAIL_PURCHASE = 104;

        public static final int MSG_EXCEPTION_VERIFY = 3;
        public static final int MSG_CLOSE_CUR_PAGE = -1;
        public static final int MSG_CONSUME_FINISHED = 1;
        public static final int MSG_ERROR_MESSAGE = 0;
        public static final int MSG_ERROR_MESSAGE_UPDATE_PACKS = -2;

        public static final int MSG_FINISH_PURCHASE = 102;

        public static final int MSG_SHOW_PENDING_DIALOG = 110;

        public PurchaseHandler(GoogleBillingActivity activity) {
            mOuter = new WeakReference<GoogleBillingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message is silently ignored.
            final GoogleBillingActivity theActivity = mOuter.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case MSG_CLOSE_CUR_PAGE: {
                        theActivity.close();
                        break;
                    }
                    // Only shows a toast. The flow carries on with the leftover purchase.
                    case MSG_ERROR_MESSAGE_UPDATE_PACKS: {
                        SdkUtils.showToast(theActivity, (String) msg.obj);
                        break;
                    }
                    case MSG_ERROR_MESSAGE: { // 充值流程出错
                        theActivity.showMessageAndClose((String) msg.obj);
                        break;
                    }
                    // Posted after a positive server code. An in-app product is saved again and
                    // then consumed, with the server code passed on in arg1; any other type only
                    // finishes the activity.
                    case MSG_CONSUME: // 消费订单
                        if (theActivity.billingType.equals(BillingClient.SkuType.INAPP)) {// 内购
                            theActivity.saveOrderToDb((Purchase) msg.obj);
                            theActivity.consumePurchase((Purchase) msg.obj, msg.arg1);
                        } else {
                            // 订阅
                            SdkUtils.printInfo("GooglePlayBilling", "订单已完成，可退出");
                            theActivity.finish();
                        }
                        break;
                    // Posted by reportPurchaseVerify on success. An in-app product is consumed
                    // with code 2000006; any other type finishes without setting a result.
                    case MSG_NOTIFY_PROVIDE_SUCCESS:
                        if (theActivity.billingType.equals(BillingClient.SkuType.INAPP)) {// 内购
                            theActivity.consumePurchase((Purchase) msg.obj, msg.arg1);
                        } else {
                            // 订阅
                            SdkUtils.printInfo("GooglePlayBilling", "订单已完成，可退出");
                            theActivity.finish();
                        }
                        break;
                    // arg1 holds the server code. 1000000 and 1000002 finish with -1, 1000006
                    // shows a toast and finishes with 1, and any other code leaves the screen
                    // open.
                    case MSG_CONSUME_FINISHED: {
                        int errorcode = msg.arg1;
                        if (errorcode != 1000000 && errorcode != 1000002) {
                            if (errorcode == 1000006) {
                                SdkUtils.showToast(theActivity, theActivity.getResources().getString(R.string.sdk_pay_google_notice_4));
                                theActivity.finishWithResult(1, "商品交易订单Google验证未通过");
                            }
                            break;
                        }
                        theActivity.finishWithResult(-1, "订单验证成功，正在发钻中。。。");
                        break;
                    }
                    case MSG_NO_NOTIFY_SUCCESS: {
                        SdkUtils.showToast(theActivity, theActivity.getResources().getString(R.string.sdk_pay_error_success));
                        break;
                    }
                    // Example: payload amount "4.99" with currency "USD" tracks 4.99 under the
                    // default event name with _USD appended. A missing or non-positive amount, or
                    // an empty currency, skips tracking, but sdk_paid is still reported unless the
                    // payload itself fails to parse.
                    case MSG_FINISH_PURCHASE: {
                        Purchase purchase = (Purchase) msg.obj;
                        String payload = purchase.getDeveloperPayload();
                        try {
                            double money = 0;
                            JSONObject req = new JSONObject(payload);
                            String amount = req.optString("amount");
                            String currency = req.optString("currency");
                            try {
                                money = Double.parseDouble(amount.trim());
                            } catch (Exception e) {
                                e.printStackTrace();
                                money = 0;
                            }

                            if (money > 0 && !TextUtils.isEmpty(currency)) {
                                SdkUtils.trackRevenue(theActivity, AdjustReportEvent.defaultEventName + "_" + currency, money, currency, null);
                            }
                            theActivity.sendPurchaseStats("sdk_paid", msg.arg1, purchase);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // The payment was taken but could not be credited, so the caller gets result 1
                    // after a toast.
                    case MSG_NOTIFY_FAIL_PURCHASE: {
                        SdkUtils.showToast(theActivity, theActivity.getResources().getString(R.string.sdk_pay_error_success2));
                        theActivity.finishWithResult(1, "支付成功，但无法发钻，玩家可以联系客服");
                        break;
                    }
                    // Shows the pending dialog again. The first one is scheduled 10 seconds after
                    // a PENDING purchase is seen.
                    case MSG_SHOW_PENDING_DIALOG: {
                        theActivity.showPendingDialog();
                        break;
                    }
                    // The server rejected the order or could not accept it, so the screen ends
                    // with a toast and result 0.
                    case MSG_FAIL_PURCHASE: { // 支付失败
                        SdkUtils.showToast(theActivity, theActivity.getResources().getString(R.string.sdk_pay_error_fail));
                        theActivity.finishWithResult(0, "支付失败");
                        break;
                    }

                    // Verification could not be completed. The wait screen is lifted so the player
                    // can use the retry dialog.
                    case MSG_EXCEPTION_VERIFY: // 上报数据失败
                        // 未验证订单处理逻辑
                        theActivity.setWaitScreen(false);
                        theActivity.showRetryDialog((Purchase) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Offers to resend verification for a purchase that has already been paid. The dialog cannot
     * be dismissed by touching outside it or by Back, so the player has to choose retry or close;
     * close finishes with result 11.
     */
    void showRetryDialog(final Purchase purchase) {
        if (retryDialog != null && retryDialog.isShowing()) {
            retryDialog.dismiss();
            retryDialog = null;
        }

        // If the page is already closed, the screen finishes at once with result 11 instead of
        // showing a dialog.
        if (isPageClose()) {
            finishWithResult(11, "Google支付成功，但订单验证信息发送失败，玩家拒绝重试");
            return;
        }

        // The custom layout is set after show() because the alert dialog builds its own content
        // when it is first shown, which would replace a layout set earlier.
        retryDialog = new AlertDialog.Builder(this).create();
        retryDialog.show();
        retryDialog.setContentView(R.layout.sdk_common_dialog_notitle);
        retryDialog.setCanceledOnTouchOutside(false);
        retryDialog.setCancelable(false);
        // 确定
        TextView reTry = retryDialog.findViewById(R.id.sdk_common_dialog_notitle_sure);
        if (reTry != null) {
            reTry.setText(getResources().getString(R.string.sdk_pay_google_notice_alert_retry));
            reTry.setOnClickListener(v -> {
                retryDialog.dismiss();
                setWaitScreen(true);

                // The retry goes to the same endpoint the purchase used the first time:
                // verifyOrder for in-app products, reportSubscription for subscriptions.
                if (BillingClient.SkuType.INAPP.equalsIgnoreCase(billingType)) {
                    verifyOrder(purchase, purchase.getDeveloperPayload());
                } else {
                    reportSubscription(purchase);
                }
            });
        }
        // 取消
        TextView close = retryDialog.findViewById(R.id.sdk_common_dialog_notitle_cancle);
        if (close != null) {
            close.setText(getResources().getString(R.string.sdk_pay_google_notice_alert_close));
            close.setOnClickListener(v -> {
                retryDialog.dismiss();
                finishWithResult(11, "Google支付成功，但订单验证信息发送失败，玩家拒绝重试");
                close();
            });
        }
        // 提示语
        TextView content = retryDialog.findViewById(R.id.sdk_common_dialog_notitle_content);
        if (content != null) {
            content.setText(getResources().getString(R.string.sdk_pay_notice6));
        }
    }

    /**
     * Every key, including Back, is swallowed, so the player can leave only through the flow's own
     * dialogs and results.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Uses the same dialog layout as the retry dialog. Keep waiting re-arms a 10 second timer that
     * shows the dialog again; cancel finishes with result 3 and a toast about the pending payment.
     */
    void showPendingDialog() {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }

        // A closed page finishes here with result 11, unlike the cancel button, which uses 3.
        if (isPageClose()) {
            finishWithResult(11, "Google交易状态未确定（Pending），玩家拒绝等待");
            return;
        }

        pendingDialog = new AlertDialog.Builder(this).create();
        pendingDialog.show();
        pendingDialog.setContentView(R.layout.sdk_common_dialog_notitle);
        pendingDialog.setCanceledOnTouchOutside(false);
        pendingDialog.setCancelable(false);
        // 确定
        TextView goonWait = pendingDialog.findViewById(R.id.sdk_common_dialog_notitle_sure);
        if (goonWait != null) {
            goonWait.setText(getResources().getString(R.string.sdk_common_goon_wait));
            goonWait.setOnClickListener(v -> {
                pendingDialog.dismiss();
                setWaitScreen(true);
                // Each wait loops back to MSG_SHOW_PENDING_DIALOG, and the loop stops when the
                // player cancels or the page is closed.
                handler.sendEmptyMessageDelayed(PurchaseHandler.MSG_SHOW_PENDING_DIALOG, 10000);
            });
        }
        // 取消
        TextView close = pendingDialog.findViewById(R.id.sdk_common_dialog_notitle_cancle);
        if (close != null) {
            close.setText(getResources().getString(R.string.sdk_common_btn_cancle));
            close.setOnClickListener(v -> {
                pendingDialog.dismiss();
                finishWithResult(3, "Google交易状态未确定（Pending），玩家拒绝等待，已提醒玩家联系客服");
                showMessageAndClose(getResources().getString(R.string.sdk_google_pending_notice));
                close();
            });
        }
        // 提示语
        TextView content = pendingDialog.findViewById(R.id.sdk_common_dialog_notitle_content);
        if (content != null) {
            content.setText(getResources().getString(R.string.sdk_google_pending_dialog_content));
        }
    }

    /**
     * 页面已关闭，取消支付
     */
    private void onUserCancel() {
        // Used when the page closed in the middle of the flow: result 2 is set, the screen closes,
        // and a queued close message repeats it.
        handler.sendEmptyMessage(PurchaseHandler.MSG_CLOSE_CUR_PAGE);
        finishWithResult(2, "用户取消操作");
    }
}
