package com.games.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.games.sdk.activity.SdkAdActivity;
import com.games.sdk.activity.SdkAutoLoginUtils;
import com.games.sdk.activity.SdkBindActivity;
import com.games.sdk.activity.SdkCheckPermissionsActivity;
import com.games.sdk.activity.SdkFBFriendsActivity;
import com.games.sdk.activity.SdkFBRequestActivity;
import com.games.sdk.activity.SdkLoginActivity;
import com.games.sdk.activity.SdkPayCheck;
import com.games.sdk.activity.SdkPersonCenterActivity;
import com.games.sdk.activity.SdkSandboxLoginActivity;
import com.games.sdk.activity.SdkWebActivity;
import com.games.sdk.base.entity.SceneInfo;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.KtplayManager;
import com.games.sdk.base.utils.SdkUtils2;
import com.games.sdk.base.utils.CallbackHelper;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.receiver.ConnectionChangeReceiver;
import com.games.sdk.vo.UserInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 提供SDK接口实现类
 */
public class SdkPlatform {

	/**
	 * 开发者应用实现SdkPlatformInterface接口并使用setSdkPlatformInterfaceImpl()设置给SDK，SDK在需要的时候会通过SdkPlatformInterface通知给开发者。
	 * <br>
	 * <br>
	 * 参数：数据实现SdkPlatformInterface接口对象，通过SDK回调返回
	 * <br>
	 * setSdkPlatformInterfaceImpl(SdkPlatformInterface sdkPlatformInterfaceImpl)
	 *
	 * @param sdkPlatformInterfaceImpl 数据实现SdkPlatformInterface接口对象，通过SDK回调返回
	 * @see SdkPlatformInterface
	 * @see UserInfo
	 */
	public static void setSdkPlatformInterfaceImpl(
			SdkPlatformInterface sdkPlatformInterfaceImpl) {
		// Null is stored as-is and replaces any earlier callback. Only the log text shows that the
		// value was missing.
		SdkGlobals.platformInterface = sdkPlatformInterfaceImpl;

		SdkUtils2.trackEvent("SdkPlatform.setSdkPlatformInterfaceImpl",
				null, sdkPlatformInterfaceImpl == null ? "参数不能为空，请检查":"执行完成");
	}

	/**
	 * 接收计费信息的回调对象
	 * <br>
	 * <br>
	 * 参数：接收计费信息的回调对象
	 * <br>
	 * setSdkPaymentInterfaceImpl(SdkPaymentInterface sdkPaymentInterfaceImpl)
	 *
	 * @param sdkPaymentInterfaceImpl 接收计费信息的回调对象
	 * @see SdkPaymentInterface
	 */
	public static void setSdkPaymentInterfaceImpl(
			SdkPaymentInterface sdkPaymentInterfaceImpl) {
		// Null is stored as-is and replaces any earlier payment callback. Only the log message
		// differs.
		SdkGlobals.paymentInterface = sdkPaymentInterfaceImpl;

		SdkUtils2.trackEvent("SdkPlatform.setSdkPaymentInterfaceImpl",
				null, sdkPaymentInterfaceImpl == null?"参数不能为空，请检查":"执行完成");
	}

	/**
	 *  权限请求接口方法
	 * <br>
	 *
	 * <br>
	 * 参数：游戏所使用的activity
	 * <br>
	 * 参数：调用系统申请结果的requestcode，用于在游戏activity的onActivityResult中获取回调
	 * <br>
	 * 参数：请求的权限;
	 * <br>
	 * 如：String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE" };
	 * <br>
	 * 参数：请求的权限描述。上面权限所对应的描述，包括为什么需要该权限;
	 * <br>
	 *  上面的权限描述，和权限列表按顺序对应
	 * <br>
	 *  参数：本次请求权限的界面的语言
	 * <br>
	 *  checkPermissions(Activity, int, String[], String[], SdkPlatformConstant.Language)
	 *
	 * @param activity    游戏所使用的activity
	 * @param requstCode  调用系统申请结果的requestcode，用于在游戏activity的onActivityResult中获取回调
	 * @param permissions 权限列表
	 * @param notice      权限描述
	 * @param language    本次请求权限的界面的语言
	 * @see SdkPlatformConstant.Language
	 */
	public static void checkPermissions(Activity activity, int requstCode, String[] permissions, String[] notice, SdkPlatformConstant.Language language) {

		// 封装请求参数
		Map<String, Object> params = new HashMap<String, Object>();
		// The joined strings are used only for the log. For example, {"a","b"} becomes "a;b;" with
		// a trailing separator, and a null array is logged as "".
		if (permissions == null) {
			params.put("permissions", "");
		} else {
			StringBuilder sbPermissions = new StringBuilder();
			for (String permission : permissions) {
				sbPermissions.append(permission).append(";");
			}
			params.put("permissions", sbPermissions.toString());
		}
		if (notice == null) {
			params.put("notice", "");
		} else {
			StringBuilder sbNotice = new StringBuilder();
			for (String s : notice) {
				sbNotice.append(s).append(";");
			}
			params.put("notice", sbNotice.toString());
		}
		// A null language is logged and sent as "" rather than as an enum name.
		params.put("language", language == null ? "" : language.name());

		SdkUtils2.trackEvent("SdkPlatform.checkPermissions",
				params, "API调用成功");


		Intent intent = new Intent();
		// The raw array is passed, not the joined log string, and it can be null here. The notice
		// array is meant to match it index by index.
		intent.putExtra("permissions", permissions);
		intent.putExtra("notice", notice);
		intent.putExtra("type", "init");
		intent.putExtra("language", language == null ? "" : language.name());

		// The game activity's requested orientation is stored in a shared global before the
		// permission screen starts. Only this multi-permission path writes it; the
		// single-permission overload leaves it unchanged.
		SdkGlobals.requestedOrientation = activity.getRequestedOrientation();

		intent.setClass(activity, SdkCheckPermissionsActivity.class);
		// Started for result with the caller's code, so the outcome is delivered to the game
		// activity's onActivityResult under requstCode.
		activity.startActivityForResult(intent, requstCode);
	}

	/**
	 *  单个权限请求接口方法
	 * <br>
	 *
	 * <br>
	 * 参数：游戏所使用的activity
	 * <br>
	 * 参数：调用系统申请结果的requestcode，用于在游戏activity的onActivityResult中获取回调
	 * <br>
	 * 参数：请求的权限
	 * <br>
	 * 如：String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	 * <br>
	 * 参数：请求的权限描述，上面权限所对应的描述，包括为什么需要该权限
	 * <br>
	 * 注释：权限和描述都不能为空，否则不会发起请求
	 * <br>
	 * checkPermissions(Activity, int, String, String)
	 * @param activity   游戏所使用的activity
	 * @param requstCode 调用系统申请结果的requestcode，用于在游戏activity的onActivityResult中获取回调
	 * @param permission 请求的权限
	 * @param notice     请求的权限描述
	 */
	public static void checkPermissions(Activity activity, int requstCode, String permission, String notice) {

		// 封装请求参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("permission", permission);
		params.put("notice", notice);

		SdkUtils2.trackEvent("SdkPlatform.checkPermissions",
				params, "API调用成功");

		// TextUtils.isEmpty treats both null and "" as empty. If either value is empty, no
		// activity starts, so the game's onActivityResult gets nothing for this requstCode.
		if (!TextUtils.isEmpty(permission) && !TextUtils.isEmpty(notice)) {
			Intent intent = new Intent();
			intent.putExtra("permissions", new String[]{permission});
			intent.putExtra("notice", new String[]{notice});
			// "single" marks the one-permission flow; the array overload sends "init" instead.
			intent.putExtra("type", "single");
			intent.setClass(activity, SdkCheckPermissionsActivity.class);
			activity.startActivityForResult(intent, requstCode);
		} else {
			Log.e("SDK_checkPermissions", "permission and notice is not null");
		}
	}

	/**
	 * SDK初始化方法
	 * <br>
	 * <br>
	 * 参数：context
	 * <br>
	 * 参数：沙盒模式开关
	 * <br>
	 * 参数：SDK的语言
	 * <br>
	 * init(Context, Boolean, SdkPlatformConstant.Language)
	 *
	 * @param context   context
	 * @param isSandbox 沙盒模式开关
	 * @param language  SDK的语言
	 */
	public static void init(Context context, Boolean isSandbox,
			SdkPlatformConstant.Language language) {

		// The context is set first, before the receiver is registered and before SdkUtils.init
		// receives the same context.
		SdkUtils.initContext(context);

		// 网络状态改变监听注册
		connectionReceiver = new ConnectionChangeReceiver();
		SdkUtils.registerReceiver(connectionReceiver, "android.net.conn.CONNECTIVITY_CHANGE", context);

		SdkUtils.init(context, isSandbox, language);

		// 记录日志
		SdkUtils.log(1, "SdkPlatform.init<br>Request Parameter:");
	}

	// 网络状态监听接收器
	private static ConnectionChangeReceiver connectionReceiver;

	/**
	 * 销毁SDK，并反注册网络状态监听
	 */
	public static void destroy(Context context) {

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.destroy",
				null, "API调用成功");

		// Logging happens before SdkUtils.destroy(), and the receiver is unregistered after it.
		SdkUtils.destroy();

		// 网络状态改变监听反注册
		SdkUtils.unregisterReceiver(connectionReceiver, context);
	}

	/**
	 * 显示/隐藏菜单图标
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：菜单图标显示位置
	 * <br>
	 * 参数：菜单图标显示开关
	 * <br>
	 * <br>
	 * showMenu(Activity,int,boolean)
	 *
	 * @param activity         游戏使用的activity
	 * @param showLocationType 菜单图标显示位置
	 * @param showMeunFalg     菜单图标显示开关
	 */
	public static void showMenu(Activity activity, int showLocationType,
								boolean showMeunFalg) {
		SdkUtils.showMenu(activity, showLocationType, showMeunFalg);
		// 记录日志
		SdkUtils.log(1, "SdkPlatform.showMenu" +
				"<br>Request Parameter:"
				+ "showLocation=" + showLocationType
				+ ";type=" + showMeunFalg);
	}

	/**
	 * 获取用户信息
	 * <br>
	 * <br>
	 * 返回值：返回UserInfo对象，包含用户信息
	 * <br>
	 * getUserInfo()
	 *
	 * @return UserInfo对象，包含用户信息
	 */
	public static UserInfo getUserInfo() {
		return SdkUtils.getUserInfo();
	}

	/**
	 * 
	 * 用户登录后设置角色信息，为空时忽略
	 * 
	 * @param
	 *           roleInfo 角色对象
	 * @see RoleInfo
	 */
	@SuppressWarnings("deprecation")
	public static void setRoleInfo(RoleInfo roleInfo) {
		// A null role is ignored, so this call does not touch any role info set earlier.
		if (roleInfo == null) {
				return;
		}

		SdkUtils2.setRoleInfo(roleInfo);
	}

	/**
	 * 登录入口，启动自动登录
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：loginType 登录类型，只记录在日志中
	 * <br>
	 * login(Activity, int)
	 *
	 * @param activity 游戏使用的activity
	 * @param loginType 登录类型，只记录在日志中
	 */
	public static void login(Activity activity, int loginType) {
		// 封装参数
		Map parameterArray = new HashMap();
		// loginType is used only in the log; the auto-login activity is started with no extras.
		parameterArray.put("type", loginType + "");

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.login",
				parameterArray, "API调用成功。若登录成功，SDK将回调reloadGame");

		SdkUtils.log(1, "SdkPlatform.login" +
				"<br>自动登录");

		launchActivity(activity, SdkAutoLoginUtils.class, null);
	}

	/**
	 * 用户扫描PC端的二维码登录网页版
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * <br>
	 * loginPCByQRCode
	 * <br>
	 *
	 * @param activity 游戏使用的activity
	 */
	public static void loginPCByQRCode(Activity activity) {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.loginPCByQRCode",
				null, "API调用成功");

		SdkUtils2.loginPCByQRCode(activity);
	}

	/**
	 *  用于扫码登陆的TOKEN及APPID注册
	 * <br>
	 * <br>
	 * 参数：用于扫码登陆的TOKEN及APPID
	 * <br>
	 * <br>
	 *  initQRCodeScan(String)
	 * <br>
	 *
	 * @param appIdToken 用于扫码登陆的TOKEN及APPID
	 */
	public static void initQRCodeScan(String appIdToken) {
		SdkUtils2.initQRCodeScan(appIdToken);
	}

	/**
	 * 切换用户
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * <br>
	 * switchUser(Activity)
	 *
	 * @param activity 游戏使用的activity
	 */
	public static void switchUser(Activity activity) {

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.switchUser",
				null, "API调用成功。若切换账号成功，SDK将回调reloadGame");

		SdkUtils.log(1, "SdkPlatform.switchUser" +
				"<br>显示切换账号UI界面");

		// 封装参数
		HashMap<String, String> params = new HashMap<String, String>();

		// 如果为沙盒模式
		if (SdkUtils.isSandboxMode()) {
			// String "1" selects the sandbox login screen. Values must be strings because of
			// launchActivity.
			params.put("action_type_sandbox", "1"); // 沙盒登录界面（启动SdkSandboxLoginActivity）
			launchActivity(activity, SdkSandboxLoginActivity.class, params);
		} else {
			SdkUtils.log(1, "SdkPlatform.switchUser" +
					"<br>显示切换账号UI界面");

			// String "9" selects the login screen's switch-account mode in SdkLoginActivity.
			params.put("uitype", "9"); // 登录界面（启动SdkLoginActivity）
			launchActivity(activity, SdkLoginActivity.class, params);
		}
	}

	/**
	 * 
	 * 此接口只用于关联 FaceBook
	 * 
	 * @param activity
	 *            游戏使用的activity
	 */
	public static void connectFacebook(Activity activity) {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.connectFacebook",
				null, "API调用成功。关联结果将通过connectCallbak回调给游戏");

		// 封装参数
		HashMap<String, String> params = new HashMap<String, String>();
		// Both values are strings, as launchActivity requires.
		params.put("platform", "facebook");
		params.put("formtype", "game");
		launchActivity(activity, SdkBindActivity.class, params);
	}

	/**
	 * 充值接口
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：productId 商品ID
	 * <br>
	 * 参数：revenue 金额
	 * <br>
	 * 参数：coins 金额、积分、砖石的数量
	 * <br>
	 * 参数：currencyCode 货币种类，为空时使用USD
	 * <br>
	 *
	 * @param activity     游戏使用的activity
	 * @param productId    商品ID
	 * @param revenue      金额
	 * @param coins        金额、积分、砖石的数量
	 * @param currencyCode 货币种类，为空时使用USD
	 */
	public static void purchase(final Activity activity, String productId,
			double revenue, int coins, CurrencyCode currencyCode) {
		// A null currency is replaced before both maps are built, so the log and the purchase
		// screen both see "USD".
		if (currencyCode == null) {
			currencyCode = CurrencyCode.USD;
		}
		// 封装参数，用于记录日志
		Map params = new HashMap();
		params.put("productID", productId);
		params.put("revenue", "" + revenue);
		params.put("coins", "" + coins);
		params.put("currencyCode", currencyCode.name());

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.purchase",
			params,
				"API调用成功。\n" +
						"1、支付过程中，SDK将通过getExtendValue获取ext（扩展参数）；\n" +
						"2、支付结果将通过paymentCallback回调给游戏；\n" +
						"3、请参考说明文档及Demo。");

		SdkUtils.log(1, new StringBuilder()
				.append("SdkPlatform.purchase")
				.append("<br>Request Parameter:")
				.append("productId=")
				.append(productId)
				.append(";revenue=")
				.append(revenue)
				.append(";")
				.append(SdkGlobals.roleInfo == null ? ";serverID=;roleID="
						: (";serverID=" + SdkGlobals.roleInfo.serverId + ";roleID="
								+ SdkGlobals.roleInfo.roleId)).toString());

		// 封装参数，进行计费
		HashMap<String, String> purchaseParamsHashMap = new HashMap<String, String>();
		// Each value is turned into a string because launchActivity casts every value to String.
		// For example, revenue 0.99 becomes "0.99" and coins 100 becomes "100". These keys
		// ("inAppProductID", "currency") differ from the log keys above ("productID",
		// "currencyCode").
		purchaseParamsHashMap.put("inAppProductID", productId);
		purchaseParamsHashMap.put("revenue", "" + revenue);
		purchaseParamsHashMap.put("coins", "" + coins);
		purchaseParamsHashMap.put("currency", currencyCode.name());

		launchActivity(activity, SdkPayCheck.class, purchaseParamsHashMap);
	}

	/**
	 *  应用内购列表请求
	 * <br>
	 * <br>
	 * 参数：Context对象
	 * <br>
	 * 参数：商品ID列表
	 * <br>
	 * 参数：接收回调的对象
	 * <br>
	 * <br>
	 *  getProductData(Context, List, SdkCallback)
	 *
	 * @param context       Context对象
	 * @param productIdList 商品ID列表
	 * @param callback      接收回调的对象
	 */
	public static void getProductData(Context context,
			List<String> productIdList, SdkCallback callback) {

		// 封装参数
		Map<String, Object> params = new HashMap<String, Object>();
		// The IDs are joined only for the log. For example, ["a","b"] becomes "a;b;". The list
		// itself is handed on unchanged.
		StringBuilder sb = new StringBuilder();
		for (String pid : productIdList) {
			sb.append(pid).append(";");
		}
		params.put("productId", sb.toString());
		SdkUtils2.trackEvent("SdkPlatform.getProductData",params, "API调用成功");
		SdkUtils.getProductData(context, productIdList, callback);
	}

	/**
	 * 获取Facebook的好友信息接口
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：limit 可获取的好友数  0<= limit <=500
	 * <br>
	 * 参数：paging true为下一页，false为前一页
	 * <br>
	 * 参数：fromBegin 从头开始
	 * <br>
	 * getFriends(Activity, int, boolean, boolean)
	 *
	 * @param activity  游戏使用的activity
	 * @param limit	    可获取的好友数  0<= limit <=500
	 * @param paging    true为下一页，false为前一页
	 * @param fromBegin 从头开始
	 */
	public static void getFriends(Activity activity, int limit, boolean paging,boolean fromBegin) {
		// 封装参数
		Map params = new HashMap();
		params.put("limit", limit + "");
		params.put("type", paging+"");
		params.put("fromBegin", fromBegin+"");

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.getFriends",
				params, "API调用成功。获取到的好友信息将通过fbFriendsListCallback回调给游戏");

		// The range check runs after trackEvent, so rejected calls are still logged. 0 and 500
		// both pass; -1 and 501 return without starting anything.
		if (limit < 0 || limit > 500) {
			Log.e("SdkPlatform", "limit 必须为1-500之间的正整数！");
			return;
		}

		// 记录日志
		SdkUtils.log(1, "SdkPlatform.getFriends"
				+ "<br>Request Parameter:" +
				"limit=" + limit
				+ ";type=" + (paging? "Next":"Previous" ));

		Intent intent = new Intent();
		intent.setClass(activity, SdkFBFriendsActivity.class);
		intent.putExtra("limit", limit);
		intent.putExtra("type", paging);
		intent.putExtra("fromBegin", fromBegin);
		// The activity is started with startActivity, not for result, so this number only travels
		// as an extra. 1100 marks the friend list; 1101 is used for the invitable list.
		intent.putExtra("requestCode", SdkPlatformConstant.REQUEST_CODE_FACEBOOK_GETFRIENDS);
		activity.startActivity(intent);
	}
	
	/**
	 * 获取Facebook可邀请的好友信息接口
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：limit 可获取的好友数  0<= limit <=500
	 * <br>
	 * 参数：paging true为下一页，false为前一页
	 * <br>
	 * 参数：fromBegin 从头开始
	 * <br>
	 * getInvitableFriends(Activity, int, boolean, boolean)
	 *
	 * @param activity  游戏使用的activity
	 * @param limit	    可获取的好友数  0<= limit <=500
	 * @param paging    true为下一页，false为前一页
	 * @param fromBegin 从头开始
	 */
	public static void getInvitableFriends(Activity activity, int limit, boolean paging,boolean fromBegin) {
		// 封装参数
		Map params = new HashMap();
		params.put("limit", limit + "");
		params.put("type", paging+"");
		params.put("fromBegin", fromBegin+"");

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.getInvitableFriends",
				params, "API调用成功。获取到的好友信息将通过fbFriendsListCallback回调给游戏");

		// The same inclusive 0..500 check as getFriends. It also runs only after the call has been
		// logged.
		if (limit < 0 || limit > 500) {
			Log.e("SdkPlatform", "limit 必须为1-500之间的正整数！");
			return;
		}

		// 记录日志
		SdkUtils.log(1, "SdkPlatform.getInvitableFriends"
				+ "<br>Request Parameter:"
				+ "limit=" + limit
				+ ";type=" + (paging? "Next":"Previous" ));

		Intent intent = new Intent();
		intent.setClass(activity, SdkFBFriendsActivity.class);
		intent.putExtra("limit", limit);
		intent.putExtra("type", paging);
		intent.putExtra("fromBegin", fromBegin);
		// The same activity as getFriends; only this extra value tells the two requests apart.
		intent.putExtra("requestCode", SdkPlatformConstant.REQUEST_CODE_FACEBOOK_GETINVITABLEFRIENDS);//邀请的requestcode
		activity.startActivity(intent);
	}

	/**
	 * Facebook发请求接口，可用于邀请、索要、赠送
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：actionType 请求的类型， 1=Invite ， 2=Send ， 其他=Askfor
	 * <br>
	 * 参数：objectId 物品的对象标识符
	 * <br>
	 * 参数：uids 发送好友列表
	 * <br>
	 * 参数：message 提醒给游戏玩家的默认信息
	 * <br>
	 *
	 * @param activity   游戏使用的activity
	 * @param actionType 请求的类型， 1=Invite ， 2=Send ， 其他=Askfor
	 * @param objectId   物品的对象标识符
	 * @param uids       发送好友列表
	 * @param message    提醒给游戏玩家的默认信息
	 * setAppRequest(Activity, int, String, String, String)
	 */
	public static void setAppRequest(Activity activity, int actionType,
			String objectId, String uids, String message) {
		// 封装参数
		Map params = new HashMap();
		params.put("actionType", actionType + "");
		// Appending "" logs a null argument as "null". The intent below still receives the
		// original, possibly null, value.
		params.put("objectID", objectId + "");
		params.put("uids", uids + "");
		params.put("message", message + "");

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.setAppRequest",params,"API调用成功。将通过fbRequestCallback回调给游戏");

		// 记录日志
		SdkUtils
				.log(1,
						new StringBuilder()
								.append("SdkPlatform.setAppRequest<br>")
								.append("Request Parameter:")
								.append("actionType=")
								.append(actionType == 1 ? "Invite" : actionType == 2 ? "Send"
										: "Askfor")
								.append(";objectID=").append(objectId)
								.append(";uids=").append(uids)
								.append(";message=").append(message).toString());

		Intent intent = new Intent();
		intent.setClass(activity, SdkFBRequestActivity.class);
		intent.putExtra("actionType", actionType);
		intent.putExtra("objectID", objectId);
		intent.putExtra("uids", uids);
		intent.putExtra("message", message);
		activity.startActivity(intent);
	}

	/**
	 * trackOnCreate( )
	 * <br>
	 * 调用Sdk的trackOnCreate方法
	 * <br>
	 * <br>
	 * 参数：游戏的activity
	 * <br>
	 * 注意 ： 游戏活动activity中一定要记得把所有生命周期回调都调用Sdk的trackOnXxx方法
	 *
	 * @param activity 游戏的activity
	 */
	public static void trackOnCreate(Activity activity) {
		SdkUtils2.trackEventWithUpload(false,"SdkPlatform.trackOnCreate",
				null, "API调用成功");
		SdkUtils.trackOnCreate(activity);
	}

	public static void trackOnStart(Activity activity) {
		SdkUtils2.trackEventWithUpload(false,"SdkPlatform.trackOnStart",
				null, "API调用成功");
		SdkUtils.trackOnStart(activity);
	}

	public static void trackOnRestart(Activity activity) {
		SdkUtils2.trackEventWithUpload(false, "SdkPlatform.trackOnRestart",
				null, "API调用成功");
		SdkUtils.trackOnRestart(activity);
	}

	public static void trackOnResume(Activity activity) {
		SdkUtils2.trackEventWithUpload(false, "SdkPlatform.trackOnResume",
				null, "API调用成功");
		SdkUtils.trackOnResume(activity);
	}

	public static void trackOnPause(Activity activity) {
		SdkUtils2.trackEventWithUpload(false, "SdkPlatform.trackOnPause",
				null, "API调用成功");
		SdkUtils.trackOnPause(activity);
	}

	public static void trackOnStop(Activity activity) {
		SdkUtils2.trackEventWithUpload(false, "SdkPlatform.trackOnStop",
				null, "API调用成功");
		SdkUtils.trackOnStop(activity);
	}

	public static void trackOnDestroy(Activity activity) {
		SdkUtils2.trackEventWithUpload(false, "SdkPlatform.trackOnDestroy",
				null, "API调用成功");
		SdkUtils.trackOnDestroy(activity);
	}

	/**
	 * 记录游戏内的事件（属性）
	 * <br>
	 * <br>
	 * 参数：事件名
	 * <br>
	 * 参数：属性
	 * <br>
	 *
	 * @param eventInterface 事件名
	 * @param attributes     属性
	 * @param type           事件类型
	 * <br>
	 * logEvent(String, Map<String, Object>, int)
	 */
	public static void logEvent(String eventInterface,
			Map<String, Object> attributes, int type) {

		SdkUtils.logEvent(eventInterface, attributes, null, type);
	}

	/**
	 * 记录玩家升级事件，埋点函数
	 * <br>
	 * <br>
	 * 参数：玩家升到的等级
	 * <br>
	 * 参数：玩家之前的等级
	 * <br>
	 * 参数：玩家的vip等级
	 * <br>
	 * levelUp(int, int, int)
	 *
	 * @param level    玩家升到的等级
	 * @param oldLevel 玩家之前的等级
	 * @param vipLevel 玩家的vip等级
	 */
	public static void levelUp(int level, int oldLevel, int vipLevel) {
		// 封装参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("level", level);
		params.put("oldLevel", oldLevel);
		params.put("vipLevel", vipLevel);

		// 记录日志
		SdkUtils2.trackEventWithUpload(false, "SdkPlatform.levelUp", params, "API调用成功");

		// The helper takes the old level first, which is the reverse of this method's (level,
		// oldLevel) order. Keep the swap if either signature changes.
		SdkUtils2.onLevelUp(oldLevel, level, vipLevel);
	}

	/**
	 * 记录玩家VIP等级提升事件
	 *  vipLevelUp(int, int, int)
	 * <br>
	 *
	 * @param vipLevel    玩家升到的vip等级
	 * @param oldVipLevel 玩家之前的vip等级
	 * @param level       玩家当前的等级
	 */
	public static void vipLevelUp(int vipLevel, int oldVipLevel, int level) {
		// 封装参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("level", level);
		params.put("oldVipLevel", oldVipLevel);
		params.put("vipLevel", vipLevel);

		// 记录日志
		SdkUtils2.trackEventWithUpload(false, "SdkPlatform.vipLevelUp", params, "API调用成功");

		// The helper takes the old VIP level first, the reverse of this method's (vipLevel,
		// oldVipLevel) order.
		SdkUtils2.onVipLevelUp(oldVipLevel, vipLevel, level);
	}

	/**
	 * 设置事件参数
	 * <br>
	 *
	 * @param key   参数名
	 * @param value 参数值
	 * <br>
	 * setSceneParam(String, Object)
	 */
	public static void setSceneParam(String key, Object value) {

		// 封装参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("key", key);
		params.put("value", value);

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.setSceneParam", params, "API调用成功");

		// A repeated key replaces the earlier value.
		SdkGlobals.sceneParams.put(key, value);
	}

	/**
	 *  获取事件参数
	 * <br>
	 *
	 * <br>
	 * 返回值：事件参数
	 * <br>
	 * getSceneParams()
	 *
	 * @return Map<String,Object> 事件参数
	 */
	public static Map<String, Object> getSceneParams() {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.getSceneParams", null, "API调用成功");

		// Returns the global map object itself, so changes made through the returned map change
		// SdkGlobals.sceneParams directly.
		return SdkGlobals.sceneParams;
	}

	/**
	 *  删除事件参数
	 * <br>
	 *
	 * <br>
	 * 参数：要删除的事件参数
	 * <br>
	 * removeSceneParam(String)
	 *
	 * @param key 要删除的事件参数
	 */
	public static boolean removeSceneParam(String key) {
		// 封装参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("key", key);

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.removeSceneParam", params, "API调用成功");

		boolean isSuccess = false;

		// Map.remove returns the previous value, so a key stored with a null value is removed but
		// still reports false.
		if (SdkGlobals.sceneParams.remove(key) != null) {
			isSuccess = true;
		}

		return isSuccess;
	}

	/**
	 *  清除事件参数
	 * <br>
	 *
	 * <br>
	 * clearSceneParams()
	 * <br>
	 */
	public static boolean clearSceneParams() {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.clearSceneParams", null, "API调用成功");

		SdkGlobals.sceneParams.clear();
		// Reads back the map after clear(); for a Map honouring clear(), this returns true.
		return SdkGlobals.sceneParams.isEmpty();
	}

	/**
	 * 启动事件
	 * <br>
	 * <br>
	 * 参数：上下文
	 * <br>
	 * 参数：事件名
	 * <br>
	 * trackSceneStart(Activity, String)
	 *
	 * @param activity 上下文
	 * @param eventName 事件名
	 */
	public static void trackSceneStart(Activity activity, String eventName) {
		// 封装参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("eventName", eventName);

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.trackSceneStart", params, "API调用成功");

		// The object is not kept, so any effect comes from its constructor. 1 marks a scene start;
		// trackSceneEnd passes 0 for the same eventName.
		new SceneInfo(activity, eventName, SceneInfo.ISSTART);
	}

	/**
	 * 结束事件
	 * <br>
	 * <br>
	 * 参数：上下文
	 * <br>
	 * 参数：事件名
	 * <br>
	 * trackSceneEnd(Activity, String)
	 *
	 * @param activity 上下文
	 * @param eventName 事件名
	 */
	public static void trackSceneEnd(Activity activity, String eventName) {
		// 封装参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("eventName", eventName);

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.trackSceneEnd", params, "API调用成功");

		// 0 marks the end of a scene started with 1 by trackSceneStart.
		new SceneInfo(activity, eventName, SceneInfo.ISEND);
	}

	/**
	 * 记录游戏内的事件（属性以及收入）
	 * <br>
	 * <br>
	 * 参数：activity对象
	 * <br>
	 * 参数：事件标识码
	 * <br>
	 * 参数：支付金额
	 * <br>
	 * 参数：支付货币
	 * <br>
	 * 参数：属性
	 * <br>
	 *
	 * @param activity 游戏内上下文
	 * @param eventToken 事件标识码
	 * @param amountInCents 支付金额
	 * @param currency 支付货币
	 * @param parameters 属性
	 * <br>
	 * trackRevenue(Activity, String, double, String, Map)
	 */
	public static void trackRevenue(Activity activity, String eventToken,
			double amountInCents, String currency, Map<String, Object> parameters) {

		// 封装参数，用于记录日志
		Map params = new HashMap();
		// Appending "" makes null values appear as "null" in the log. amountInCents is logged but
		// passed on unchanged.
		params.put("eventToken", eventToken + "");
		params.put("amountInCents", amountInCents + "");
		params.put("currency", currency + "");

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.trackRevenue",params,"API调用成功");

		// 记录日志
		SdkUtils.log(1, new StringBuilder()
				.append("SdkPlatform.trackRevenue")
				.append("<br>Request Parameter:")
				.append("eventToken=")
				.append(eventToken)
				.append(";parameters=")
				.append(parameters == null ? "" : parameters.toString())
				.append(";amountInCents=").append(amountInCents).toString());
		SdkUtils.trackRevenue(activity, eventToken, amountInCents,
				currency, parameters);
	}

	/**
	 * 
	 *  记录deepLink的启动情况
	 * 
	 * @param activity
	 * @param uri
	 */
	public static void trackDeepLink(Activity activity, Uri uri) {
		SdkUtils.trackDeepLink(activity,uri);
	}

	/**
	 * 设置SDK的语言
	 * <br>
	 * <br>
	 * 参数：Context对象
	 * <br>
	 * 参数：想要设置的语言
	 * <br>
	 * setLanguage(Context, SdkPlatformConstant.Language)
	 * <br>
	 *
	 * @param context  Context对象
	 * @param language 想要设置的语言
	 */
	public static void setLanguage(Context context,
			SdkPlatformConstant.Language language) {

		// 封装参数，用于记录日志
		Map params = new HashMap();
		params.put("language", language.name());

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.setLanguage",params,"API调用成功");

		SdkUtils.setLanguage(context, language);
	}

	/**
	 *  设置区服信息
	 * <br>
	 *
	 * <br>
	 * 参数：区服信息，为空时只记录日志
	 * <br>
	 * setGameArea(HashMap)
	 * <br>
	 */
	@SuppressWarnings("rawtypes")
	public static void setGameArea(HashMap<String, String> mapArea) {

		// A null map is logged with no parameters and then ignored by the return below. Existing
		// area settings are not touched.
		if (mapArea == null) {
			SdkUtils2.trackEvent("SdkPlatform.setGameArea",
					null, "API调用成功");
		} else {
			// 封装参数，用于记录日志
			Map areaParam = new HashMap();

			Iterator it = mapArea.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				// Appending "" turns keys and values into strings for the log; a null key or value
				// is logged as "null".
				areaParam.put(entry.getKey() + "", entry.getValue() + "");
			}

			SdkUtils2.trackEvent("SdkPlatform.setGameArea",areaParam,"");
		}

		if (mapArea == null) {
			return;
		}

		SdkUtils2.applyArea(mapArea);
	}

	/**
	 * 联系客服，是否调用H5取决于H5开关，不调用H5则调用showFeedback(Activity)接口
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * contactCustomerService(Activity)
	 *
	 * @param activity 游戏使用的activity
	 */
	public static void contactCustomerService(Activity activity) {

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.contactCustomerService",
				null, "API调用成功");

		// With H5 off, the call falls back to showFeedback, which still opens SdkWebActivity but
		// with type "4" instead of "3".
		if (!SdkUtils.isH5Enabled()) {
			showFeedback(activity);
			return;
		}

		// 封装参数
		HashMap<String, String> params = new HashMap<String, String>();
		// String "3" opens the customer service page. Values must be strings because of
		// launchActivity.
		params.put("type", "3"); // 客服页面（启动SdkWebActivity）
		launchActivity(activity, SdkWebActivity.class, params);
	}

	/**
	 * 强制调用客服H5接口
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * <br>
	 * showFeedback(Activity)
	 * <br>
	 *
	 * @param activity 游戏使用的activity
	 */
	public static void showFeedback(Activity activity) {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.showFeedback",
				null, "API调用成功");

		Intent intent = new Intent();
		intent.setClass(activity, SdkWebActivity.class);
		intent.putExtra("type", "4"); // 客服中心（启动SdkWebActivity）
		// closeType is put directly as an int extra. If it went through launchActivity, the String
		// cast there would reject it.
		intent.putExtra("closeType", 1);
		activity.startActivity(intent);
	}

	/**
	 * 显示个人中心，H5开关关闭时不显示
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 *
	 * @param activity  游戏使用的activity
	 *                  <br>
	 *                  showPersonalCenter(Activity)
	 */
	public static void showPersonalCenter(Activity activity) {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.showPersonalCenter", null, "API调用成功");

		// With H5 off, the call is logged and then returns; no screen opens and nothing is
		// reported back.
		if (!SdkUtils.isH5Enabled()) {
			return;
		}
		launchActivity(activity, SdkPersonCenterActivity.class, null);
	}

	/**
	 * 进入论坛
	 * <br>
	 *
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 调用SDK的BBS功能入口
	 * <br>
	 * showBBS(Activity)
	 *
	 * @param activity
	 */
	public static void showBBS(Activity activity) {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.showBBS",
				null, "API调用成功");

		// 如果调用Ktplay
		if (SdkUtils2.isKTPlayAvailable()) {
			KtplayManager.showBBS(activity);
		}
	}

	/**
	 * 显示插件
	 * <br>
	 *
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：是否显示小部件
	 * <br>
	 * showPlug(Activity, boolean)
	 * <br>
	 *
	 * @param activity 游戏使用的activity
	 * @param t        是否显示小部件
	 */
	public static void showPlug(Activity activity, boolean t) {
		// 封装参数，用于记录日志
		Map params = new HashMap();
		// This map only feeds trackEvent, so the Boolean value is not subject to launchActivity's
		// String cast.
		params.put("isShowWidget", t);

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.showPlug", params, "API调用成功");

		SdkUtils2.showPlug(activity, t);
	}

	/**
	 * 显示小部件
	 * <br>
	 *
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：true为左边，false为右边
	 * <br>
	 * 参数：占据屏幕高度的百分比
	 * <br>
	 * showPlugWidget(Activity, boolean, int)
	 *
	 * @param activity   游戏使用的activity
	 * @param isLeft     true为左边，false为右边
	 * @param percentage 占据屏幕高度的百分比
	 */
	public static void showPlugWidget(Activity activity, boolean isLeft,
			int percentage) {
		// 封装参数，用于记录日志
		Map params = new HashMap();
		params.put("isLeft", isLeft);
		params.put("heightPercentage", percentage);

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.showPlugWidget", params, "API调用成功");

		SdkUtils2.showPlugWidget(activity, isLeft, percentage);
	}

	/**
	 * 关闭小部件
	 * <br>
	 *
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * closePlugWidget(Activity)
	 *
	 * @param activity 游戏使用的activity
	 */
	public static void closePlugWidget(Activity activity) {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.closePlugWidget", null, "API调用成功");

		SdkUtils2.closePlugWidget(activity);
	}

	/**
	 * 开始录制
	 * <br>
	 *
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * startRecordForPlug(Activity)
	 * <br>
	 *
	 * @param activity 游戏使用的activity
	 */
	public static void startRecordForPlug(Activity activity) {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.startRecordForPlug", null, "API调用成功");

		SdkUtils2.startRecord(activity);
	}

	/**
	 * 停止录制
	 * <br>
	 *
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * stopRecordForPlug(Activity)
	 *
	 * @param activity 游戏使用的activity
	 */
	public static void stopRecordForPlug(Activity activity) {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.stopRecordForPlug", null, "API调用成功");

		SdkUtils2.stopRecord(activity);
	}

	/**
	 * 写一个纯文本的文章
	 * <br>
	 *
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * startPostForPlug(Activity)
	 *
	 * @param activity 游戏使用的activity
	 */
	public static void startPostForPlug(Activity activity) {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.startPostForPlug", null, "API调用成功");

		// Post type codes follow the three methods: 0 for text only (with an empty path), 1 for an
		// image, 2 for a video.
		SdkUtils2.startWrite(activity, 0, "");
	}

	/**
	 * 写一个图文章
	 * <br>
	 *
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：图片路径
	 * <br>
	 * startPostImageForPlug(Activity, String)
	 *
	 * @param activity  游戏使用的activity
	 * @param imagePath 图片路径
	 */
	public static void startPostImageForPlug(Activity activity, String imagePath) {

		// 封装参数，用于记录日志
		Map params = new HashMap();
		params.put("imageUri", imagePath);

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.startPostImageForPlug", params, "API调用成功");

		SdkUtils2.startWrite(activity, 1, imagePath);
	}

	/**
	 * 写一个视频文章
	 * <br>
	 *
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：视频路径
	 * <br>
	 * startPostVideoForPlug(Activity, String)
	 * <br>
	 *
	 * @param activity  游戏使用的activity
	 * @param videoPath 视频路径
	 */
	public static void startPostVideoForPlug(Activity activity, String videoPath) {

		// 封装参数，用于记录日志
		Map params = new HashMap();
		params.put("videoUri", videoPath);

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.startPostVideoForPlug", params, "API调用成功");

		SdkUtils2.startWrite(activity, 2, videoPath);
	}

	/**
	 * 设置开始播放声音回调
	 * <br>
	 *
	 * <br>
	 * 参数：OnSoundStartListener接口
	 * <br>
	 * setOnSoundStartListener(SdkKtplayListener.OnSoundStartListener)
	 * <br>
	 *
	 * @param listener OnSoundStartListener接口
	 * @see SdkKtplayListener.OnSoundStartListener
	 */
	public static void setOnSoundStartListener(
			SdkKtplayListener.OnSoundStartListener listener) {
		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.setOnSoundStartListener",
				null, "API调用成功");

		// With Ktplay off, the listener is dropped and never registered.
		if (SdkUtils2.isKTPlayAvailable()) {
			KtplayManager.setOnSoundStartListener(listener);
		}
	}

	/**
	 * 设置停止播放声音回调
	 * <br>
	 *
	 * <br>
	 * 参数：OnSoundStopListener接口
	 * <br>
	 * setOnSoundStopListener(SdkKtplayListener.OnSoundStopListener)
	 * <br>
	 *
	 * @param listener OnSoundStopListener接口
	 * @see SdkKtplayListener.OnSoundStopListener
	 */
	public static void setOnSoundStopListener(
			SdkKtplayListener.OnSoundStopListener listener) {

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.setOnSoundStopListener",
				null, "API调用成功");

		// With Ktplay off, the listener is dropped and never registered.
		if (SdkUtils2.isKTPlayAvailable()) {
			KtplayManager.setOnSoundStopListener(listener);
		}
	}

	/**
	 * 设置状态回调
	 * <br>
	 *
	 * <br>
	 * 参数：OnStatusChangedListener接口
	 * <br>
	 * setOnStatusChangeListener(SdkKtplayListener.OnStatusChangedListener)
	 *
	 * @param listener OnStatusChangedListener接口
	 * @see SdkKtplayListener.OnStatusChangedListener
	 */
	public static void setOnStatusChangeListener(
			SdkKtplayListener.OnStatusChangedListener listener) {

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.setOnStatusChangeListener",
				null, "API调用成功");

		// With Ktplay off, the listener is dropped and never registered.
		if (SdkUtils2.isKTPlayAvailable()) {
			KtplayManager.setOnStatusChangeListener(listener);
		}
	}

	/**
	 * 获取当前SDK版本
	 * <br>
	 *
	 *  getSdkVersion()
	 *  @return 当前SDK版本
	 * <br>
	 */
	public static String getSdkVersion() {
		SdkUtils2.trackEvent("SdkPlatform.getSdkVersion",
				null, "API调用成功");

		return SdkUtils.getSdkVersion();
	}

	/**
	 * 获取SDK整体版本
	 * <br>
	 * <br>
	 * 返回值：SDK整体版本
	 * <br>
	 * getSdkVersionInfo()
	 * <br>
	 *
	 * @return SDK整体版本
	 */
	public static String getSdkVersionInfo() {
		SdkUtils2.trackEvent("SdkPlatform.getSdkVersionInfo",
				null, "API调用成功");

		return SdkUtils.getSdkVersionInfo();
	}

	/**
	 * 开启或关闭LINE的登录界面样式
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：是否开启登录界面样式
	 * <br>
	 * openLoginStyleForLine(Activity, boolean)
	 *
	 * @param activity 游戏使用的activity
	 * @param isOpen   是否开启登录界面样式
	 */
	@Deprecated
	public static void openLoginStyleForLine(Activity activity, boolean isOpen) {

		// 封装参数，用于记录日志
		Map params = new HashMap();
		params.put("isOpen", isOpen + "");

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.openLoginStyleForLine",params,"API调用成功");

		SdkUtils2.saveShowFlags(SdkPlatformConstant.TYPE_LINE , isOpen);
	}

	/**
	 * 开启或关闭VK的登录界面样式
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：是否开启登录界面样式
	 * <br>
	 * openLoginStyleForVK(Activity, boolean)
	 *
	 * @param activity 游戏使用的activity
	 * @param isOpen   是否开启登录界面样式
	 */
	@Deprecated
	public static void openLoginStyleForVK(Activity activity, boolean isOpen) {

		// 封装参数，用于记录日志
		Map params = new HashMap();
		params.put("isOpen", isOpen + "");

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.openLoginStyleForVK",params,"API调用成功");

		SdkUtils2.saveShowFlags(SdkPlatformConstant.TYPE_VK , isOpen);
	}

	/**
	 *  分页获取VK的好友信息接口
	 * <br>
	 *
	 * <br>
	 * 参数： 游戏使用的activity
	 * <br>
	 * 参数：order 排序方式
	 * <br>
	 * 参数：count 可获取的好友数
	 * <br>
	 * 参数：offset 从第几个开始
	 * <br>
	 * getFriendsByVK(Activity, String, int, int)
	 *
	 */
	public static void getFriendsByVK(Activity activity, String order, int count, int offset){
		SdkUtils2.getFriendsByVK(activity,order,count,offset);
	}

	/**
	 *  通过VK发送消息
	 * <br>
	 * <br>
	 * 参数： 游戏使用的activity
	 * <br>
	 * 参数：msg 信息
	 * <br>
	 * 参数：uids 接收消息的用户
	 * <br>
	 * sendMessageByVK(Activity, String, String...)
	 *
	 */

	public static void sendMessageByVK(Activity activity, String msg, String... uids){
		SdkUtils2.sendMessageByVK(activity,msg,uids);
	}

	/**
	 * 分享
	 * <br>
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：text 分享的文本
	 * <br>
	 * 参数：imagePath 图片路径
	 * <br>
	 * 参数：link 分享的链接
	 * <br>
	 * 参数：shareType 分享方式
	 * <br>
	 * share(Activity, String, String, String, String...)
	 *
	 */
	public static void share(Activity activity, String text, String imagePath , String link , String... shareType){
		// 封装参数，用于记录日志
		Map params = new HashMap();
		params.put("text", text + "");
		params.put("imagePath", imagePath + "");
		params.put("link", link + "");
		//get Strings
		String shareTypeSt = shareType != null ? Arrays.toString(shareType) : "";
		params.put("shareType", ""+shareTypeSt);

		// 记录日志
		SdkUtils2.trackEvent("SdkPlatform.share",params,"API调用成功");

		SdkUtils2.share(activity,shareType,text,imagePath,link,1);
	}

	/**
	 * 获取渠道信息
	 * <br>
	 * <br>
	 * 返回值：ChannelInfo渠道信息
	 * <br>
	 * <br>
	 *  getChannelInfo()
	 * <br>
	 * @return ChannelInfo渠道信息
	 */
	public static ChannelInfo getChannelInfo(){
		SdkUtils2.trackEvent("SdkPlatform.getChannelInfo",null,"API调用成功");
		return SdkUtils2.getChannelInfo();
	}


	/**
	 * 显示激励广告
	 * <br>
	 * <br>
	 * @param activity
	 * @param adUnitKey  adUnitKey
	 * @param testDeviceId 测试设备ID
	 */
	public static void showRewardedAd(Activity activity, String adUnitKey,String[] testDeviceId){
		Map params = new HashMap();
		params.put("type", "1" + "");
		params.put("adUnitKey", adUnitKey);
		// Arrays.toString gives "null" for a null array, so a missing test device list is logged
		// as "null" rather than throwing.
		params.put("testDeviceId", Arrays.toString(testDeviceId));
		SdkUtils2.trackEvent("SdkPlatform.showRewaredAd",params,"API调用成功");

		// ad_type 1 opens the rewarded ad. The test device array is passed as-is and may be null.
		activity.startActivity( new Intent().setClass(activity, SdkAdActivity.class)
						.putExtra("ad_type", 1)
						.putExtra("ad_unit_key", adUnitKey)
						.putExtra("cp_test_device_id", testDeviceId));
	}

	/**
	 * 获取广告的测试设备号
	 * <br>
	 * @param activity
	 * @param adUnitKey  adUnitKey
	 */
	public static void getTestDeviceIdForAd(Activity activity,String adUnitKey){
		Map params = new HashMap();
		params.put("adUnitKey", adUnitKey);
		SdkUtils2.trackEvent("SdkPlatform.getTestDeviceIdForAd",params,"API调用成功");

		// ad_type -1 uses the same activity only to look up a test device id, so no test device
		// list is sent.
		activity.startActivity( new Intent().setClass(activity, SdkAdActivity.class)
				.putExtra("ad_type", -1)
				.putExtra("ad_unit_key", adUnitKey));
	}
	
	/**
	 * 启动activity的简便方法
	 * <br>
	 *
	 * <br>
	 * 参数：游戏使用的activity
	 * <br>
	 * 参数：要启动的activity
	 * <br>
	 * 参数：作为extra传入的参数，可为空
	 * <br>
	 *
	 * @param activity  游戏使用的activity
	 * @param clazz     要启动的activity
	 * @param params    作为extra传入的参数，可为空
	 */
	private static void launchActivity(Activity activity, Class<?> clazz,
			@SuppressWarnings("rawtypes") HashMap params) {
		Intent intent = new Intent();
		intent.setClass(activity, clazz);
		// Every key and value is cast to String, so any map passed here must hold only String keys
		// and String values, or the cast throws ClassCastException before the activity starts. A
		// null map starts the activity with no extras.
		if (params != null) {
			Set params_key = params.keySet();
			for (Iterator iterator = params_key.iterator(); iterator.hasNext();) {
				Object key = iterator.next();
				// Values arrive as String extras, so the target activity has to read them with
				// getStringExtra; for example "9" for uitype is a string, not an int.
				intent.putExtra((String) key, (String) params.get(key));
			}
		}
		activity.startActivity(intent);
	}

	/**
	 * sdk测试回调方法
	 * <br>
	 *
	 *
	 test()
	 <br>
	 */
	public static void test(String key, SdkCallback sdkCallback) {
		CallbackHelper.test(key, sdkCallback);
	}

}
