/*
 * Runs one in-app purchase through the ONE store IAP PurchaseClient and reports the outcome to the
 * caller as an activity result. onCreate reads the pay plan and the placed order from the intent
 * extras and checks the public key, the product id and the global user's server and role ids
 * before it connects the client. The listener fields, each built with this activity, are passed to
 * the client's async calls. loadPurchase first queries unfinished purchases: any found are sent to
 * the server, otherwise retryPurchase launches a new purchase flow whose payload carries amount,
 * currency and the SDK order id. A failed server report and a consumed purchase are both routed
 * through ActivityHandler.
 */
package com.games.sdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.games.sdk.base.entity.PayInfoDetail;
import com.games.sdk.base.entity.PlacedOrderInfo;
import com.games.sdk.base.entity.AdjustReportEvent;
import com.games.sdk.base.report.ReportManager;
import com.games.sdk.core.pay.HuaweiPurchaseClient;
import com.games.sdk.base.utils.AppConfig;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class OneBillingActivity extends SdkBaseActivity {

	final String TAG = OneBillingActivity.class.getSimpleName();

	/**
	 * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive; a
	 * message that arrives after it is collected is dropped. Message 102 carries a consumed
	 * purchase, 2 ends the screen as a failure, and 3 shows the verification retry dialog.
	 */
	static public class ActivityHandler extends Handler {
		private WeakReference<OneBillingActivity> activityRef;

		public ActivityHandler(OneBillingActivity activity) {
			activityRef = new WeakReference<OneBillingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			OneBillingActivity activity = activityRef.get();

			if (activity != null) {
				switch (msg.what) {
					case 102: {
						PurchaseData purchase = (PurchaseData) msg.obj;
						activity.reportPayResult("sdk_paid", 0, purchase);

						String devPayload = purchase.getDeveloperPayload();

						// The payload is the JSON written by buildPayload. Revenue is tracked only
						// when the amount parses above zero and a currency is present: amount
						// "4.99" with currency "USD" tracks 4.99 under defaultEventName + "_USD".
						// An unparsable amount leaves revenue at 0, so nothing is tracked.
						try {
							JSONObject orderInfoJS = new JSONObject(devPayload);
							String amount = orderInfoJS.optString("amount");
							String currency = orderInfoJS.optString("currency");

							double revenue = 0l;

							try {
								revenue = Double.parseDouble(amount.trim());
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (revenue > 0 && !TextUtils.isEmpty(currency)) {
								SdkUtils.trackRevenue(activity, AdjustReportEvent.defaultEventName + "_" + currency, revenue, currency, null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					}
					case 2: {
						SdkUtils.showToast(activity, activity.getResources().getString(R.string.sdk_pay_error_fail));
						// The result is set before closeActivity calls finish, so the caller
						// receives code 0 with this message.
						activity.finishWithResult(0, "支付失败");
						activity.closeActivity();

						break;
					}
					case 3: {
						// The wait screen is cleared first so the retry dialog is not covered.
						activity.setWaitScreen(false);
						activity.showRetryDialog((PurchaseData) msg.obj);

						break;
					}
				}
			}
		}
	}

	ActivityHandler handler;

	PurchaseClient billingClient;

	// 支付平台套餐
	PayInfoDetail payInfo;
	// 创单信息
	PlacedOrderInfo orderInfo;

	// 商品ID
	String productId;

	/**
	 * Set true by loadPurchase and false by retryPurchase; sendPurchaseToServer passes report type
	 * 2 while it is true and 3 after a new purchase flow has been started.
	 */
	AtomicBoolean purchasing = new AtomicBoolean(false);

	/**
	 * Starts empty, so onCreate fills it from AppConfig.
	 */
	String publicKey = "";

	/**
	 * SDK order id from the placed-order extra; it stays empty when that extra is absent and is
	 * still written into the payload.
	 */
	String orderId = "";

	/**
	 * Created with the activity at construction and handed to the matching PurchaseClient async
	 * calls.
	 */
	PurchaseClient.ServiceConnectionListener connectionListener = new ConnectionCallback(this);
	PurchaseClient.BillingSupportedListener billingSupportedListener = new BillingSupportedCallback(this);
	PurchaseClient.QueryPurchaseListener queryPurchaseListener = new QueryCallback(this);
	PurchaseClient.ConsumeListener consumeListener = new ConsumeCallback(this);
	PurchaseClient.PurchaseFlowListener purchaseFlowListener = new PurchaseCallback(this);
	PurchaseClient.LoginFlowListener loginFlowListener = new LoginCallback(this);

	/**
	 * Returns silently when onCreate stopped before creating the client. Request code 2001 routes
	 * the purchase screen's result into onActivityResult.
	 */
	private void buyProduct(final String productId) {
		Log.d(TAG, "buyProduct() - productId:" + productId
				+ " productType: " + String.valueOf(IapEnum.ProductType.IN_APP));

		if (billingClient == null) {
			Log.d(TAG, "PurchaseClient is not initialized");
			return;
		}

		String devPayload = buildPayload(productId);

		// buildPayload returns an empty string only when building the JSON throws, and showError
		// then ends the activity.
		if (TextUtils.isEmpty(devPayload)) {
			SdkUtils.log(TAG, "生成payload信息失败：" + productId + " - " + orderId);
			showError(getString(R.string.sdk_token_auth_fail_notice));

			return;
		} else {
			SdkUtils.log(TAG, "生成payload信息：" + devPayload);
		}

		showWaitScreen();
		billingClient.launchPurchaseFlowAsync(5, this, 2001, productId, "", IapEnum.ProductType.IN_APP.getType(), devPayload, "", false, purchaseFlowListener);
	}

	/**
	 * For a price of 4.99, currency "USD" and order id "A1" the result is
	 * {"amount":4.99,"currency":"USD","pay_orderid":"A1"}; ActivityHandler and reportPayResult
	 * read these keys back from the purchase's developer payload.
	 */
	private String buildPayload(String productId) {
		try {
			JSONObject orderInfoJS = new JSONObject();
			orderInfoJS.put("amount", payInfo.price);
			orderInfoJS.put("currency", payInfo.price_currency);
			orderInfoJS.put("pay_orderid", orderId);

			return orderInfoJS.toString();
		} catch (Exception e) {
			e.printStackTrace();
			SdkUtils.log(TAG, "生成payload信息失败：" + productId + " - " + orderId);

			return "";
		}
	}

	final void showNotInstalledError() {
		showError(getString(R.string.sdk_one_not_install_or_need_update));
	}

	/**
	 * Sets result code 0 with the message, then toasts it and finishes, so the result is in place
	 * before finish.
	 */
	void showError(String error) {

		SdkUtils.log(TAG, "**** TrivialDrive Error: " + error);
		finishWithResult(0, error);

		showErrorAndFinish(error);
	}

	/**
	 * Request code 1001 is the login flow and 2001 the purchase flow; on RESULT_OK the returned
	 * intent is handed back to the client, and a false return or a cancel is only logged while the
	 * activity stays open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		hideWaitScreen();

		Log.e(TAG, "onActivityResult resultCode " + resultCode);

		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				if (!billingClient.handleLoginData(data)) {
					Log.e(TAG, "onActivityResult handleLoginData false ");
				}
			} else {
				Log.e(TAG, "onActivityResult user canceled");
			}
		} else if (requestCode == 2001) {
			if (resultCode == RESULT_OK) {
				if (!billingClient.handlePurchaseData(data)) {
					Log.e(TAG, "onActivityResult handlePurchaseData false ");
				}
			} else { // 取消支付
				Log.e(TAG, "onActivityResult user canceled");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");

		setContentView(R.layout.sdk_pay_google);

		handler = new ActivityHandler(this);

		// Each check below ends the activity through showError and returns before the client is
		// created.
		if (TextUtils.isEmpty(publicKey)) {
			publicKey = AppConfig.getInstance().publicKey;
		}

		if (TextUtils.isEmpty(publicKey)) {
			SdkUtils.log(TAG, "Please put your app's public key in res/values/trackinfo.xml.");
			showError("Please put your app's public key in res/values/trackinfo.xml.");

			return;
		}

		if (getIntent().getExtras() != null) {
			payInfo = (PayInfoDetail) getIntent().getExtras().get("payInfo"); // 套餐信息
			orderInfo = (PlacedOrderInfo) getIntent().getExtras().get("sdkOrderInfo"); // 下单成功信息
		}

		if (payInfo == null) { // 没拿到平台支付套餐，不让玩家支付
			SdkUtils.log(TAG, "无法获取支付平台套餐.");
			showError("参数不对，无法获取支付平台套餐.");

			return;
		}

		if (orderInfo != null) {
			orderId = orderInfo.sdk_order_id;
		}

		// The field starts null, so the product id comes from the pay plan's product_id.
		if (TextUtils.isEmpty(productId) && payInfo != null) { // 商品ID取支付平台套餐Id
			productId = payInfo.product_id;
		}

		if (TextUtils.isEmpty(productId)) {
			SdkUtils.log(TAG, "Please put product id.");
			showError("Please put product id.");

			return;
		}

		// A purchase needs global user info with both a server id and a role id.
		if (SdkGlobals.userInfo == null || TextUtils.isEmpty(SdkGlobals.userInfo.serverId) || TextUtils.isEmpty(SdkGlobals.userInfo.roleId)) {
			SdkUtils.log(TAG, "Please put game serverid or roleid.");
			showError("Please put game server id.");

			return;
		}

		// No purchase starts here; the client is only created and connected with
		// connectionListener.
		billingClient = new PurchaseClient(this, publicKey);
		billingClient.connect(connectionListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy()");

		// The client is null when onCreate returned early, so terminate is reached only after a
		// successful start.
		if (purchaseList != null) {
			purchaseList.clear();
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		if (billingClient == null) {
			Log.d(TAG, "PurchaseClient is not initialized");
			return;
		}

		billingClient.terminate();
	}

	/**
	 * Unfinished purchases added by onPurchasesLoaded; only the first entry is processed.
	 */
	List<PurchaseData> purchaseList;

	/**
	 * purchasing is set before the query so reports of restored purchases use type 2.
	 */
	final void loadPurchase() {
		Log.i(TAG, "loadPurchase() :: productType - " + IapEnum.ProductType.IN_APP.getType());

		if (billingClient == null) {
			Log.d(TAG, "PurchaseClient is not initialized");
			return;
		}

		showWaitScreen();
		purchasing.set(true);

		billingClient.queryPurchasesAsync(5, IapEnum.ProductType.IN_APP.getType(), queryPurchaseListener);
	}

	final void checkBillingAndLoadPurchases() {
		Log.d(TAG, "checkBillingSupportedAndLoadPurchases()");
		if (billingClient == null) {
			Log.d(TAG, "PurchaseClient is not initialized");
			return;
		}

		showWaitScreen();
		billingClient.isBillingSupportedAsync(5, billingSupportedListener);
	}

	// 上报校验失败并弹出重试框
	final void onReportFailed(PurchaseData purchase) {
		reportPayResult("sdk_pay_report", 1000100, purchase);

		Message message = new Message();
		message.what = 3;
		message.obj = purchase;
		handler.sendMessage(message);
	}

	AlertDialog dialog;
	/**
	 * Any dialog already showing is dismissed and replaced. When isPageClose() is true no dialog
	 * is shown and the result becomes 11. Retry resends the same purchase; close ends with 11.
	 */
	void showRetryDialog(PurchaseData purchase) { // 验证重试
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();

			dialog = null;
		}

		if (isPageClose()) {
			finishWithResult(11, "支付成功，但订单验证信息发送失败，玩家拒绝重试");
			return;
		}

		dialog = new AlertDialog.Builder(this).create();

		// The dialog is shown before setContentView so that the custom layout replaces the content
		// the dialog built.
		dialog.show();
		dialog.setContentView(R.layout.sdk_common_dialog_notitle);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		TextView button1 = (TextView) dialog.findViewById(R.id.sdk_common_dialog_notitle_sure);

		if (button1 != null) {
			button1.setText(getResources().getString(R.string.sdk_pay_google_notice_alert_retry));
			button1.setOnClickListener((View v) -> {
				dialog.dismiss();

				showWaitScreen();
				sendPurchaseToServer(purchase);
			});
		}

		TextView button2 = (TextView) dialog.findViewById(R.id.sdk_common_dialog_notitle_cancle);

		if (button2 != null) {
			button2.setText(getResources().getString(R.string.sdk_pay_google_notice_alert_close));
			button2.setOnClickListener((View v) -> {
				dialog.dismiss();

				finishWithResult(11, "支付成功，但订单验证信息发送失败，玩家拒绝重试");
				closeActivity();
			});
		}

		TextView msg = dialog.findViewById(R.id.sdk_common_dialog_notitle_content);
		if (msg != null) {
			msg.setText(getResources().getString(R.string.sdk_pay_notice6));
		}
	}

	/**
	 * Clears purchasing so the report for the new purchase uses type 3.
	 */
	final void retryPurchase() {
		// 重新发起购买
		purchasing.set(false);
		buyProduct(productId);
	}

	private void showTwoButtonDialog(String title, DialogInterface.OnClickListener onConfirmClick, DialogInterface.OnClickListener onCancleClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(title)
				.setPositiveButton(R.string.sdk_common_btn_sure, onConfirmClick)
				.setNegativeButton(R.string.sdk_common_btn_cancle, onCancleClick).create().show();
	}

	/**
	 * Posts to the UI thread so callers on other threads can use it.
	 */
	public void showDialog(String title, DialogInterface.OnClickListener onConfirmClick, DialogInterface.OnClickListener onCancleClick) {
		runOnUiThread(() -> showTwoButtonDialog(title, onConfirmClick, onCancleClick));
	}

	/**
	 * Only sets the result; the caller still has to finish. Codes used here are -1 (RESULT_OK) for
	 * success, 0 for failure and 11 for paid but not verified.
	 */
	private void finishWithResult(int resultCode, String message) {
		Intent intent = new Intent();
		intent.putExtra("message", message);

		setResult(resultCode, intent);
	}

	/**
	 * 上报支付结果
	 *
	 * @param event 事件名
	 * @param result 支付结果码
	 * @param data 订单数据
	 */
	private void reportPayResult(String event, int result, PurchaseData data) {
		// Keys missing from the payload give "" or 0, so cost is 0 without "amount" and
		// !pay_amount is 0 without "statistics_amount". A null payload or an unparsable number
		// abandons the whole report and only logs.
		try {
			JSONObject data_j = new JSONObject(data.getDeveloperPayload());
			String merchant_shop_server_type = data_j.optString("merchant_shop_server_type");
			String receipt_data = (data_j.optString("amount"));
			String amount = (data_j.optString("statistics_amount"));
			String currency = data_j.optString("currency");
			String pay_orderid = data_j.optString("pay_orderid");
			int coin = data_j.optInt("coin");
			int level = data_j.optInt("level");
			int vip_level = data_j.optInt("vip_level");

			Map<String, Object> mdata = new HashMap<String, Object>();
			mdata.put("servertype", merchant_shop_server_type);

			mdata.put("product_id", data.getProductId());
			mdata.put("payment_channel", "onestore");
			mdata.put("cost", TextUtils.isEmpty(receipt_data) ? 0d : Double.valueOf(receipt_data));
			mdata.put("currency", currency);

			mdata.put("value", coin);
			mdata.put("!pay_amount", TextUtils.isEmpty(amount) ? 0d : Float.valueOf(amount));
			mdata.put("!level", level);
			mdata.put("!vip_level", vip_level);

			mdata.put("pay_order_id", pay_orderid);
			mdata.put("third_party_orderid", data.getOrderId());

			mdata.put("result_code", result + "");

			ReportManager.reportMData(event, mdata, null);
		} catch (Exception e1) {
			e1.printStackTrace();
			SdkUtils.log(TAG, "OneStore billing send mdata fail.");
		}
	}

	private void onLoginCancelled(DialogInterface dialog, int which) {
		showError(getString(R.string.sdk_one_not_login));
	}

	/**
	 * Request code 1001 routes the login screen's result into onActivityResult.
	 */
	private void onLoginConfirmed(DialogInterface dialog, int which) {
		billingClient.launchLoginFlowAsync(5, this, 1001, loginFlowListener);
	}

	final void loadLoginFlow() {
		Log.d(TAG, "loadLoginFlow()");

		if (billingClient == null) {
			Log.d(TAG, "PurchaseClient is not initialized");
			return;
		}

		// Confirm starts the login flow; cancel ends the activity with the not-logged-in message.
		showDialog("원스토어 계정 정보를 확인 할 수 없습니다. 로그인 하시겠습니까?",
				this::onLoginConfirmed, this::onLoginCancelled);
	}

	/**
	 * A non-empty list is appended to purchaseList and its first entry is processed, so after
	 * repeated loads the earliest entry stays first; an empty list starts a new purchase.
	 */
	void onPurchasesLoaded(List<PurchaseData> purchaseDataList) {
		Log.i(TAG, "onLoadPurchaseInApp() :: purchaseDataList - " + purchaseDataList.toString());

		if (!purchaseDataList.isEmpty()) {
			SdkUtils.showToast(getApplicationContext(), getResources().getString(R.string.sdk_pay_order_notice_old));
			if (purchaseList == null) {
				purchaseList = new ArrayList<>();
			}
			purchaseList.addAll(purchaseDataList);
			processPurchase(purchaseList.get(0));
		} else {
			retryPurchase();// 没有未完成的订单，发起购买
		}
	}

	private void sendPurchaseToServer(PurchaseData purchase) {
		// Reports by purchase id; ReportCallback gets this purchase so that a failure can offer
		// the retry dialog.
		HuaweiPurchaseClient.getInstance().reportOrder(purchase.getPurchaseId(), (purchasing.get() ? 2 : 3), new ReportCallback(this, purchase));
	}

	void consumeItem(PurchaseData purchase) {
		Log.e(TAG, "consumeItem() :: getProductId - " + purchase.getProductId() + " getPurchaseId -" + purchase.getPurchaseId());

		if (billingClient == null) {
			Log.d(TAG, "PurchaseClient is not initialized");
			return;
		}

		// Returns silently when the client was never created.
		billingClient.consumeAsync(5, purchase, consumeListener);
	}

	/**
	 * 此处只发送信息到上游服
	 */
	void processPurchase(PurchaseData purchase) {
		sendPurchaseToServer(purchase);
	}

	void showErrorAndFinish(String error) {
		SdkUtils.showToast(getApplicationContext(), error);
		closeActivity();
	}

	public void hideWaitScreen() {
		setWaitScreen(false);
	}

	public void showWaitScreen() {
		setWaitScreen(true);
	}

	/**
	 * Clears the wait screen before finish so it does not stay visible while the activity closes.
	 */
	void closeActivity() {
		setWaitScreen(false);
		finish();
	}

	// 消耗完成：上报并以支付成功结束
	final void onPurchaseConsumed(PurchaseData purchase) {
		// Message 102 is handled later on the main looper, after this method has set result -1 and
		// called finish; the activity is still reachable then because finish does not destroy it
		// at once.
		Message message = new Message();
		message.what = 102;
		message.obj = purchase;
		handler.sendMessage(message);

		finishWithResult(-1, "支付成功");
		closeActivity();
	}

}
