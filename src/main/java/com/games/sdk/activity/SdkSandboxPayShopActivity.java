/*
 * Runs a sandbox purchase: it reads the product ID and amounts from the launching intent, fetches
 * the game's product list from the server, and shows a confirmation dialog for the entry whose
 * product ID matches. On confirm it asks the game's registered payment interface for an ext value
 * through ExtCallback, then places the order on the server with that value. Network callbacks post
 * messages to ShopHandler, which runs the UI steps: 0 shows the dialog, 1 reports success, 7
 * reports cancel and 110 reports an error. isThreadRunning is raised while a request is in flight
 * and makes onKeyDown swallow keys.
 */
package com.games.sdk.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.games.sdk.SdkCallback;
import com.games.sdk.base.entity.PayInfoDetailSandbox;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * SdkSandboxPayShopActivity 沙箱支付。
 * 从服务器获取该游戏下所有产品，然后匹配传入的产品ID，可匹配则确认后向服务器下单。
 */
public class SdkSandboxPayShopActivity extends SdkBaseActivity {
    public static final String TAG = SdkSandboxPayShopActivity.class.getName();
    String productId;
    /**
     * These keep their defaults when the matching intent extra is missing or empty.
     */
    public int coins = 0;
    public String currency = "";
    public float revenue = 0.0f;
    /**
     * The handler holds the activity only weakly, so a late network reply does not keep a finished
     * activity alive; messages arriving after it is collected are dropped.
     */
    ShopHandler handler = new ShopHandler(this);
    /**
     * True while the product list or the order request is pending; it is cleared once the dialog
     * is shown, when the order returns, and when an error message is handled.
     */
    boolean isThreadRunning = false;

    PayInfoDetailSandbox productDetail;     // 本次支付的商品

    /**
     * These codes travel as arg1 of message 110; only errorOrderFailed has its server text shown
     * as is, the others get a generic notice plus the code.
     */
    private final int errorNoInterface = 1001;      // 需要提前注册 SdkPlatformInterface 或 SdkPlatformInterfaceForPayment
    private final int errorNoProduct = 1002;       // 产品信息错误
    private final int errorExtFailed = 1003;        // 获取ext失败
    private final int errorOrderFailed = 1004;          // 服务器下单失败

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readIntent also calls loadProducts, so the whole purchase flow starts from onCreate.
        readIntent();
    }

    /**
     * 支付流程完成回调给游戏，支付成功
     */
    private void finishPaySuccess() {
        // Result codes in this file follow one pattern: -1 success, 2 cancel, 0 failure.
        SdkUtils.notifyPayResult(null, -1, "支付成功");
        setWaitScreen(false);
        finish();
    }

    private void finishPayCancel() {
        SdkUtils.notifyPayResult(null, 2, "取消支付");
        setWaitScreen(false);
        finish();
    }

    /**
     * 解析来自外部的参数
     */
    private void readIntent() {
        //从外部传入
        productId = getIntent().getStringExtra("inAppProductID");
        // A non-numeric extra makes Float.valueOf throw NumberFormatException; a missing or empty
        // one leaves 0.0f.
        String tmp = getIntent().getStringExtra("revenue");
        if (!TextUtils.isEmpty(tmp)) {
            revenue = Float.valueOf(tmp);
        }
        String tmpCoin = getIntent().getStringExtra("coins");
        if (!TextUtils.isEmpty(tmpCoin)) {
            coins = Integer.valueOf(tmpCoin);
        }
        // This is not checked, so currency is null when the extra is absent.
        currency = getIntent().getStringExtra("currency");
        loadProducts();
    }

    private void loadProducts() {
        // The wait screen and key lock go up before the request so the user cannot leave
        // mid-fetch.
        setWaitScreen(true);
        isThreadRunning = true;
        AccountService.getInstance().getPackageList(new com.android.sdk.callback.RequestCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void success(Object result, String url, String otherMsg) {
                // The list is handed to the handler as message 0 so showPayConfirm runs on the
                // handler's thread rather than inside the callback.
                Message msg = new Message();
                msg.obj = result;
                msg.what = 0;
                handler.sendMessage(msg);

            }

            @Override
            public void exception(Exception e) {
                // Network failure skips the handler: it reports code 0, hides the wait screen and
                // closes at once.
                SdkUtils.notifyPayResult(null, 0, "套餐获取失败，请检查网络环境");
                e.printStackTrace();
                setWaitScreen(false);
                finish();
            }

            @Override
            public void fail(String statusCode, String msg) {
                SdkUtils.notifyPayResult(null, 0, "套餐获取失败" + statusCode +":"+ msg);
                setWaitScreen(false);
                finish();
            }

            @Override
            public void oAuthFail() {
                authFailHandler();
            }
        });
    }

    private void showPayConfirm(List<PayInfoDetailSandbox> productList) {
        // Kept in a field because startPay reads it later, after the user confirms.
        productDetail = findProduct(productList);
        StringBuilder sb = new StringBuilder();
        if (productDetail != null) {
            sb.append("Product_id").append(": ").append(productId).append("\n");
            sb.append("revenue" + ": ").append(productDetail.amount).append("\n");
            sb.append("coins" + ": ").append(productDetail.game_coins).append("\n");
            // The reward line appears only when price_original is non-empty; its value is printed
            // under the reward_coins label.
            if(!TextUtils.isEmpty(productDetail.price_original)) {
                sb.append("reward_coins" + ": ").append(productDetail.price_original)
                        .append("\n");
            }

            sb.append("currencyCode" + ": ").append(productDetail.currency)
                    .append("\n");
            // The wait screen must come down before the dialog, or the buttons could not be
            // reached.
            setWaitScreen(false);
            SdkUtils.showConfirmDialog(this,
                    sb.toString(),
                    "继续支付",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming puts the wait screen and key lock back up, since startPay
                            // leads to a server request.
                            setWaitScreen(true);
                            isThreadRunning = true;
                            startPay();
                        }
                    },
                    "取消支付", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel goes through message 7 so finishPayCancel reports code 2 and
                            // finishes from the handler.
                            handler.sendEmptyMessage(7);
                        }
                    });
            // This runs right after the dialog is shown, not after a click, so keys work while the
            // dialog is open.
            isThreadRunning  = false;
        } else {
            // 未找到对应的productId，请检查沙箱台是否配置
            SdkUtils2.writeEventLog(Log.ERROR, false, "", null, "未能找到" + productId + "，请检查沙箱台是否配置");
            SdkUtils.notifyPayResult(null, 0, "未能找到" + productId + "，请检查沙箱台是否配置");
            setWaitScreen(false);
            finish();
        }
    }

    /**
     * 根据productId，匹配产品详情
     */
    private PayInfoDetailSandbox findProduct(List<PayInfoDetailSandbox> productList) {
        for (PayInfoDetailSandbox detail : productList) {
            // Matches either ID case-insensitively and returns the first hit; for example
            // productId "gem_10" matches a price_product_id of "GEM_10". An empty list yields null
            // and the not-found path.
            if (this.productId.equalsIgnoreCase(detail.price_product_id) || this.productId.equalsIgnoreCase(detail.sub_price_product_id)) {
                return detail;
            }
        }
        return null;
    }

    /**
     * 向服务器下单
     *
     * @param verifyCode 调取getExtendValue获取到的ext值
     */
    private void createOrder(String verifyCode) {
        // verifyCode is the ext string the game returned through ExtCallback.
        AccountService.getInstance().rechargeProduct(productId, verifyCode,
                new com.android.sdk.callback.RequestCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void success(Object result, String url,
                                        String otherMsg) {
                        // Success is posted as message 1; the handler then reports success and
                        // finishes.
                        handler.sendEmptyMessage(1);
                        isThreadRunning = false;
                    }

                    @Override
                    public void exception(Exception e) {
                        e.printStackTrace();
                        isThreadRunning = false;
                        sendError(errorOrderFailed, "下单失败.可能因为网络原因");
                    }

                    @Override
                    public void fail(String statusCode, String msg) {
                        String errStr;
                        isThreadRunning = false;
                        // Known status codes map to readable messages; for -10205 the msg argument
                        // is shown as the order number. Any other status, including null, gets the
                        // generic bad-format text without the code.
                        if ("-10201".equals(statusCode)) {
                            errStr = statusCode + " 下单失败, 请先登录";
                        } else if ("-10202".equals(statusCode)) {
                            errStr = statusCode + " 下单失败, " + productId + "不存在";
                        }else if("-10203".equals(statusCode)){
                            errStr = statusCode + " 发钻失败, 请前往沙箱后台配置发钻地址";
                        }else if("-10204".equals(statusCode)){
                            errStr = statusCode + " 发钻失败, 发钻接口请求失败，请前往沙箱后台检查发钻地址是否正确及能否正常访问";
                        }else if("-10205".equals(statusCode)) {
                            errStr = statusCode + " 发钻失败, 订单号：" + msg + ", 请前往沙箱后台查看相关日志";

                        }else {
                            errStr = "服务端返回数据格式不对";
                        }
                        // Every server failure uses errorOrderFailed, so the handler shows errStr
                        // verbatim and passes it to the game.
                        sendError(errorOrderFailed, errStr);
                    }

                    @Override
                    public void oAuthFail() {
                        authFailHandler();
                    }
                });
    }

    /**
     * 建议游戏方步骤：
     * 1、判断是否注册setSdkPlatformInterfaceImpl
     * 2、调用已经注册的getExtendValue函数(包含回调接口 success, error，其中success返回ext值)
     * 3、判断相关数据返回情况
     * 4、调用去服务器下单的接口，将信息告知服务器下单
     */
    private void startPay() {
        SdkUtils.logDebug(TAG, "按照需求实现SdkPlatformInterface或SdkPlatformInterfaceForPayment的getExtendValue方法（注意：必须调用第二个参数重callback的方法，否则一直等待。详情参考开发文档和Demo示例），如果已经实现请忽略。");
        // The interface check comes first, so a missing interface reports 1001 even when the
        // product is also missing.
        if (SdkGlobals.paymentInterface == null) {
            sendError(errorNoInterface, "请先注册 setSdkPlatformInterfaceImpl");
            return;
        }
        if (productDetail == null) {
            sendError(errorNoProduct, "支付平台没有配置该商品ID；");
        } else {
            if (SdkGlobals.paymentInterface != null) {
                // The order is placed only when the game calls ExtCallback.success; if neither
                // callback is ever called, the wait screen and key lock stay up.
                SdkGlobals.paymentInterface.getExtendValue(productDetail.pay_way, productId,
                        productDetail.package_type, new ExtCallback());
                // The same three values are also passed to SdkUtils2.callbackExtendValue right
                // after the request to the game.
                SdkUtils2.callbackExtendValue(productDetail.pay_way, productId, productDetail.package_type);
            }
        }
    }

    private void sendError(int code, String errorMsg) {
        Message msg = new Message();
        // Errors from any thread are funnelled through message 110, with the code in arg1 and the
        // text in obj.
        msg.what = 110;
        msg.arg1 = code;
        msg.obj = errorMsg;
        handler.sendMessage(msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every key, including back, while a request is pending.
        if (isThreadRunning) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 获取ExtValue的回调
     */
    private class ExtCallback implements SdkCallback {
        /**
         * The ext value must be a String or the cast throws ClassCastException; it is passed
         * unchanged to createOrder.
         */
        @Override
        public void success(Object result) {
            // 获取的ExtValue调用去服务器下单
            createOrder((String) result);
        }

        @Override
        public void error(String result) {
            SdkUtils.logError(TAG, "获取ext失败，请游戏方研发检查接口getExtValue.\n返回结果：" + result);
            // An ext failure is reported with code 1003 and ends the purchase.
            sendError(errorExtFailed, "获取ext失败");
        }
    }

    public static class ShopHandler extends Handler {
        private WeakReference<SdkSandboxPayShopActivity> mOuter;


        public ShopHandler(SdkSandboxPayShopActivity activity) {
            mOuter = new WeakReference<>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // A collected activity means the message is silently dropped.
            SdkSandboxPayShopActivity activty = mOuter.get();
            if (activty != null) {
                switch (msg.what) {
                    case 0:
                        activty.showPayConfirm((List<PayInfoDetailSandbox>) msg.obj);
                        break;
                    case 1:
                        //下单成功后调用， 支付成功
                        activty.finishPaySuccess();
                    case 3:
                        break;
                    case 7:
                        activty.finishPayCancel();
                        break;
                    case 110:
                        // If the page is already closing, the error is dropped without notifying
                        // the game.
                        if (activty.isPageClose())
                            return;
                        String errMsg = (String) msg.obj;

                        // For example, code 1003 gives a toast of the sdk_pay_notice3 text plus "
                        // ErrorCode:1003" and notifies " ErrorCode:1003detail:获取ext失败".
                        if (msg.arg1 == activty.errorOrderFailed) {
                            SdkUtils.showToast(activty, errMsg);
                            SdkUtils.notifyPayResult(null, 0, errMsg);
                        } else {
                            SdkUtils.showToast(activty,
                                    activty.getResources().getString(
                                            R.string.sdk_pay_notice3)
                                            + " ErrorCode:" + msg.arg1);
                            SdkUtils.notifyPayResult(null, 0, " ErrorCode:" + msg.arg1 + "detail:" + errMsg);
                        }
                        // The key lock is released before finishing so the activity can close
                        // normally.
                        activty.isThreadRunning = false;
                        activty.finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
