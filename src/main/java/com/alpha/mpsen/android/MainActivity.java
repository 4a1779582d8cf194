/*
 * Hosts the Unity player full screen and connects the Unity "Platform" object to the SdkPlatform
 * account, payment and analytics SDK, a second billing service, OBB checks and device queries.
 * onCreate stores the instance in the static activity and picks a language. On API 23+ it requests
 * storage permissions and initOasisSDK runs from onActivityResult; on older versions it runs at
 * once. Unity calls the static methods, which need that static activity, and results return
 * through UnityPlayer.UnitySendMessage. deposit sets _currProductId/_currPreOrderId, and
 * paymentCallBack clears them; while they are set, a second purchase is refused.
 */
package com.alpha.mpsen.android;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.solsalor.sdk.Flexion;
import com.solsalor.sdk.billing.BillingError;
import com.solsalor.sdk.billing.FlexionBillingServiceAsync;
import com.solsalor.sdk.billing.Item;
import com.solsalor.sdk.billing.ItemType;
import com.solsalor.sdk.billing.OnConsumeFinishedCallback;
import com.solsalor.sdk.billing.OnPurchaseFinishedCallback;
import com.solsalor.sdk.billing.OnQueryBillingSupportedCallback;
import com.solsalor.sdk.billing.OnQueryGetPurchasesFinishedCallback;
import com.solsalor.sdk.billing.OnQueryItemDetailsFinishedCallback;
import com.solsalor.sdk.billing.Purchase;
import com.solsalor.sdk.billing.PurchaseState;
import com.games.sdk.CurrencyCode;
import com.games.sdk.RoleInfo;
import com.games.sdk.SdkCallback;
import com.games.sdk.SdkPaymentInterface;
import com.games.sdk.SdkPlatform;
import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.vo.ProductInfo;
import com.games.sdk.vo.UserInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public static methods are entry points called by name from Unity; instance callbacks such
 * as loginCallBack, onShare and OnConnectAccount send their results to Unity.
 */
public class MainActivity extends UnityPlayerActivity  {

  private final static String TAG = "UnityPlayerActivity";
  /**
   * Name of the Unity GameObject that receives every UnitySendMessage here; each method name
   * passed, such as "OnPayResult", must exist on that object.
   */
  private final static String UNITY_OBJECT = "Platform";

  /**
   * Created only in initFlexionSDK, so it stays null unless that runs; onDestroy disposes it only
   * when non-null.
   */
  private FlexionBillingServiceAsync billingService;                        //flexion start

  /**
   * These callbacks are built once in initFlexionSDK and kept in fields so that deposit,
   * getProductData and the purchase queries can pass the same instances to billingService.
   */
  private OnQueryBillingSupportedCallback subscriptionBillingSupportedListener = null;
  private OnQueryBillingSupportedCallback inAppBillingSupportedListener = null;
  private OnQueryItemDetailsFinishedCallback queryItemDetailsCallBack = null;
  private OnPurchaseFinishedCallback purchaseFinishedCallback = null;
  private OnConsumeFinishedCallback onConsumeFinishedCallBack = null;
  private OnQueryGetPurchasesFinishedCallback queryGetPurchasesCallback = null;

  /**
   * Pending purchase, static so the static Unity entry points and SDK callbacks share it; a
   * non-null value makes deposit refuse new purchases until paymentCallBack clears it.
   */
  private static String _currProductId;
  private static String _currPreOrderId;
  // obb check
  private static DownloadHelper downloadHelper;

  /**
   * Last purchase map from a getPurchases query, replaced on each successful query.
   */
  private static Map<String, Purchase> _allPurchases = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Hide the status bar.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Hides the status and navigation bars; sticky immersive mode brings them back only briefly
    // after a swipe.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
    // setSystemUiVisibility replaces rather than adds flags, so on API 16+ only these two flags
    // remain in effect.
    if (Build.VERSION.SDK_INT >= 16) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    // On API 28+ the game may draw into the display cutout along the short screen edges.
    if (Build.VERSION.SDK_INT >= 28) {
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    getWindow().setAttributes(lp);

    setContentView(mUnityPlayer.getView());

    // Must be set before anything Unity can call, since every static entry point reads activity.
    MainActivity.activity = this;
    downloadHelper = new DownloadHelper(this);

    // The launch event is sent before the SDK is initialised; it uses only GlobalApplication user
    // data and device parameters.
    TrackCustomEvent("Loading_AppLaunch", new String[]{});

    // Must run before the permission request and initOasisSDK, since both pass
    // _currentGameLanguage.
    InitLanguage();

    // On API 23+ initialisation waits for the permission result handled in onActivityResult under
    // REQUEST_CODE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      SdkPlatform.checkPermissions(this, REQUEST_CODE, permissions, permissionNotices, _currentGameLanguage);
    }
    else{
      initOasisSDK();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    Log.w(TAG, "OasisSDK:trackOnResume!");
    SdkPlatform.trackOnResume(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.w(TAG, "OasisSDK:trackOnStart!");
    SdkPlatform.trackOnStart(this);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    Log.w(TAG, "OasisSDK:trackOnRestart!");
    SdkPlatform.trackOnRestart(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.w(TAG, "OasisSDK:trackOnPause!");
    SdkPlatform.trackOnPause(this);
  }

  /**
   * The download helper is stopped before the SDK tracking call and before super.onStop.
   */
  @Override
  protected void onStop() {
    if(downloadHelper != null){
      downloadHelper.onStop();
    }
    Log.w(TAG, "OasisSDK:trackOnStop!");
    SdkPlatform.trackOnStop(this);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    if (downloadHelper != null) {
      downloadHelper.onDestroy();
    }

    Log.w(TAG, "OasisSDK:trackOnDestroy!");
    SdkPlatform.trackOnDestroy(this);

    // SdkPlatform.destroy follows trackOnDestroy so that the last tracking call still reaches an
    // SDK that has not been torn down.
    SdkPlatform.destroy(this);
    if (null != billingService) {
      billingService.dispose();
    }
    super.onDestroy();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // ACTION_MULTIPLE events (for example text input) go straight to the Unity player.
    if(event.getAction() == KeyEvent.ACTION_MULTIPLE) {
      return mUnityPlayer.injectEvent(event);
    }

    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // The first back press asks Unity to show its exit dialog and consumes the event; repeats
      // from a held key fall through to super.
      if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
              && (event.getRepeatCount() == 0)) {//连续点击,只出发一次事件
        showExitDialog();
        return true;
      }
    }

    return super.dispatchKeyEvent(event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results of the permission request with REQUEST_CODE are handled here.
    if (requestCode == REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        // The flag is false when the request came from CheckRecordAudioPermission; that grant must
        // not start the SDK a second time.
        if(isCheckingNecessaryPermission) {
          initOasisSDK();
        }
      } else { // retry permissions
        // A refusal is reported to BI every time, but the request is repeated only for the storage
        // permissions needed at start-up.
        ReportToBIInternal("LoadingError_ForbiddenPermission", new String[]{});
        if(isCheckingNecessaryPermission)
          SdkPlatform.checkPermissions(this, REQUEST_CODE, permissions, permissionNotices, _currentGameLanguage);
      }
      // The flag returns to true after every result, so a microphone request affects only its own
      // result.
      isCheckingNecessaryPermission = true;
    }
  }

  //SDK
  private static SdkPlatformConstant.Language _currentGameLanguage = null;
  /**
   * Request code shared by every SdkPlatform.checkPermissions call and matched in
   * onActivityResult.
   */
  static final int REQUEST_CODE = 1103;
  /**
   * Paired by index with permissionNotices: entry 0 of each describes the same permission.
   */
  static String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE};
  static String[] permissionNotices = new String[]{"WRITE_EXTERNAL_STORAGE",
          "READ_EXTERNAL_STORAGE"};
  /**
   * Set in onCreate; static methods dereference it without a null check, except for a few such as
   * GetScreelLockTimeoutMsec.
   */
  private static MainActivity activity = null;
  /**
   * True for start-up storage checks, and cleared only by CheckRecordAudioPermission.
   */
  static boolean isCheckingNecessaryPermission = true;

  private void InitLanguage(){
    // Turns the locale language into an enum name, e.g. "en" becomes "EN", which maps to
    // Language.EN.
    String language = Locale.getDefault().getLanguage().toUpperCase();

    try {
      _currentGameLanguage = SdkPlatformConstant.Language.valueOf(language);
    }
    catch(Exception ex){
      // A language with no matching constant, e.g. "XX", makes valueOf throw, so English is used.
      _currentGameLanguage = SdkPlatformConstant.Language.EN;
    }

    Log.w(TAG, "Curr language：" + _currentGameLanguage.name());
  }

  /**
   * Restores the role saved by setRoleInfo in an earlier session so SDK scenes carry server and
   * role ids before Unity sends a role again.
   */
  private void SetSceneParamsWithStoreRoleInfo()
  {
    RoleInfo roleInfo = GetRoleInfoInStore();

    // Returns without change when no role is stored or the stored JSON fails to parse.
    if(roleInfo == null)
      return;

    Log.e(TAG, String.format( "SetSceneParamsWithStoreRoleInfo > roleId: %s, serverId: %s,roleName: %s"
            ,roleInfo.roleId
            ,roleInfo.serverId
            ,roleInfo.roleName));

    SdkPlatform.setSceneParam("server_id", roleInfo.serverId);
    SdkPlatform.setSceneParam("role_id", roleInfo.roleId);
    SdkPlatform.setSceneParam("role_name", roleInfo.roleName);
  }

  private void initOasisSDK(){
    Log.w(TAG,"Curr SDK Version:"+SdkPlatform.getSdkVersion());
    if (BuildConfig.SAND_BOX) {
      Log.w(TAG, "SandBox Init");
    }

    // SdkPlatform.init must come first; the interface registrations, scene params and
    // trackOnCreate below all assume an initialised SDK.
    SdkPlatform.init(this,BuildConfig.SAND_BOX, _currentGameLanguage);

    Log.w(TAG,"Implement Oasis Interface");

    OasisInterfaceImpl impl = new OasisInterfaceImpl();
    impl.setActivity(activity);
    SdkPlatform.setSdkPlatformInterfaceImpl(impl);

    SetSceneParamsWithStoreRoleInfo();
    // Starts the OBB check only after the SDK is ready, since it sends a tracking event.
    startOBBCheck();
    GlobalApplication.UpdateSDScardUuid();

    //Payment
    SdkPaymentInterface sdkPaymentInterface = new SdkPaymentInterface() {
      @Override
      public void paymentCallback(String productId, int resultCode, String msg) {

        // Only -1 counts as success; 4, 11 and every other code report failure to Unity.
        boolean result;
        switch (resultCode){
          case -1:
            result = true;
            break;
          case 4:
            result = false;
            break;
          case 11:
            result = false;
            break;
          default:
            result = false;
            break;
        }

        // If there is no activity, Unity gets no result and the pending product id stays set.
        if(activity == null)
          return;

        activity.paymentCallBack(result);
      }

      @Override
      public void getExtendValue(String msgId, String sceMsgId, String productId, SdkCallback callback) {
        // Starts empty so the check below fails when there is no activity.
        String preOrderId = "";

        if (activity != null) {
          // sceMsgId is compared with the pending product id; productId is passed second and is
          // only logged.
          preOrderId = activity.getPreOrderIdByProductId(sceMsgId, productId);
        }

        Log.w(TAG, "getExtendValue: " + preOrderId);

        // A rewarded ad (msgId "ad") has no pre-order: its extension value is empty.
        if (preOrderId.isEmpty() && !"ad".equals(msgId)) {
          // For example, with no deposit pending or a sceMsgId that differs from _currProductId,
          // the SDK gets an error instead of an empty value.
          callback.error("Pre OrderId For " + productId + " Is Empty");
        } else {
          callback.success(preOrderId);
        }
      }

      // Logs each product's visibility flag and returns the map unchanged, so the SDK's choices
      // stand.
      @Override
      public void decideProductsVisibility(Map<String, Boolean> map, SdkCallback callback) {
        // 处理完后重新callback给
        for (Map.Entry<String, Boolean> entry : map.entrySet())
        {
          // 打印的是 key:value
          Log.e(TAG, "处理后：档位=" + entry.getKey() + "  是否展示：" + entry.getValue().toString() );
        }
        callback.success(map);
      }
    };
    // The payment interface must be registered before any purchase; deposit's SdkPlatform path
    // relies on it for getExtendValue and paymentCallback.
    SdkPlatform.setSdkPaymentInterfaceImpl(sdkPaymentInterface);

    SdkPlatform.trackOnCreate(this);

    TrackCustomEvent("Loading_SDKInit", new String[]{});
  }

  /**
   * The branch depends only on userInfo.operation; isSuccess is not read.
   */
  public void loginCallBack(UserInfo userInfo,boolean isSuccess){
    Log.w(TAG, "LoginCallBack: operation is "+userInfo.operation);
    // Operation 1 is a completed login; any other value clears the stored account and makes Unity
    // relaunch.
    if(userInfo.operation==1) {
      Log.w(TAG, "LoginCallBack:success!");
      Map<String, String> outData = new HashMap<String, String>();
      outData.put("oasisUid", userInfo.uid);
      outData.put("token", userInfo.token);

      Gson gson = new Gson();
      // Gives JSON such as {"oasisUid":"u1","token":"t1"}, the same shape as getUserInfo returns.
      String message = gson.toJson(outData);
      UnityPlayer.UnitySendMessage(UNITY_OBJECT, "AccountLogin", message);
      GlobalApplication.UploadAccountId(userInfo.uid);
    }
    else{
      //relogin
      Log.w(TAG,"LoginCallBack:Relaunch");
      // Account id and role/server info are cleared before Unity restarts, so later reports carry
      // no stale ids.
      GlobalApplication.UploadAccountId("");
      GlobalApplication.OnLoadUserInfo("","");
      UnityPlayer.UnitySendMessage(UNITY_OBJECT, "ReLaunch", "");
    }

    TrackCustomEvent("Loading_SDKLogin", new String[]{});
  }

  public void paymentCallBack(boolean result){

    Log.w(TAG, "PaymentCallBack: result is " + result);

    Map<String,String> outData = new HashMap<String, String>();
    // Unity receives 1 or 0, plus the pending product and pre-order ids that deposit recorded.
    outData.put("result", String.valueOf(result ? 1 : 0));
    outData.put("productId", _currProductId);
    outData.put("preOrderId", _currPreOrderId);

    Gson gson = new Gson();
    String message = gson.toJson(outData);
    UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnPayResult", message);
    // Clearing the pending ids is what lets the next deposit start.
    _currProductId = null;
    _currPreOrderId = null;
  }

  /**
   * Returns _currPreOrderId only when productId matches the pending product; any other id, or no
   * pending purchase, gives "".
   */
  public String getPreOrderIdByProductId(String productId,String productId2){
    String preOrderId = "";
    if (_currProductId != null && _currProductId.equals(productId)) {
      preOrderId = _currPreOrderId;
    }

    Log.w(TAG,"GetPreOrderIdByProductId: productId:" + productId + " productId2:" + productId2 + " preOrderId:" + preOrderId);

    return preOrderId;
  }

  private void CheckRootPermission()
  {
    // The Superuser.apk check runs first; the su path scan runs only when it finds nothing.
    boolean isRooted = checkSuperuserApk();
    if (!isRooted)
    {
      isRooted = checkRootPathSU();
    }

    Log.w(TAG,"CheckRootPermission : status "+isRooted);

    // Unity receives "1" for rooted and "0" otherwise; CheckDeviceRootStatus gives the same result
    // as a return value.
    UnityPlayer.UnitySendMessage(UNITY_OBJECT, "SetAndroidRootStatus", isRooted ? "1" : "0");
  }
  /**
   * True when /system/app/Superuser.apk exists; an exception while checking is logged and treated
   * as not found.
   */
  public static boolean checkSuperuserApk()
  {
    try
    {
      File file = new File("/system/app/Superuser.apk");
      if (file.exists())
      {
        Log.w(TAG,"/system/app/Superuser.apk exist");
        return true;
      }
    }
    catch (Exception ex)
    {
      Log.w(TAG,"checkSuperuserApk fail "+ex.getMessage());
    }

    return false;
  }
  public static boolean checkRootPathSU()
  {
    // Each directory is checked for an "su" file, and the first match returns true.
    String[] paths = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
    try
    {
      for (String path : paths)
      {
        File su = new File(path + "su");
        if (su.exists())
        {
          Log.w(TAG,"find su in : " + path);
          return true;
        }
      }
    }
    catch (Exception ex)
    {
      Log.w(TAG,"checkRootPathSU fail "+ex.getMessage());
    }

    return false;
  }

  ///////////////////////////////////////////////////////

  //flexion
  private void initFlexionSDK(){
    // Creates the billing service and every callback it needs, then only logs billing support; it
    // must run before deposit or getProductData use billingService.
    Log.w(TAG,"flexion: initFlexionSDK");
    billingService = Flexion.createBillingService(this);

    subscriptionBillingSupportedListener = new OnQueryBillingSupportedCallback() {
      @Override
      public void onSuccess(ItemType itemType) {
        Log.w(TAG,"flexion: OnQueryBillingSupportedCallback onSuccess itemType: "+itemType);

      }

      @Override
      public void onError(BillingError billingError) {
        Log.w(TAG,"flexion: OnQueryBillingSupportedCallback onError responseType: "+billingError.getResponseType());

        if (BillingError.ResponseType.BILLING_UNAVAILABLE == billingError.getResponseType()) {
        } else {
        }
      }
    };

    inAppBillingSupportedListener = new OnQueryBillingSupportedCallback() {
      @Override
      public void onSuccess(ItemType itemType) {
        Log.w(TAG,"flexion: OnQueryBillingSupportedCallback onSuccess itemType: "+itemType);
      }

      @Override
      public void onError(BillingError billingError) {
        Log.w(TAG,"flexion: OnQueryBillingSupportedCallback onError responseType: "+billingError.getResponseType());
        if (BillingError.ResponseType.BILLING_UNAVAILABLE == billingError.getResponseType()) {
        } else {
        }
      }
    };


    purchaseFinishedCallback = new OnPurchaseFinishedCallback() {
      @Override
      public void onSuccess(Purchase purchase) {
        Log.w(TAG,"flexion: OnPurchaseFinishedCallback onSuccess itemType: "+purchase.getItemType() +", state "+purchase.getState());
        // These type and state checks do nothing, so every onSuccess reports success the same way.
        if (ItemType.IN_APP == purchase.getItemType()) {
          if (PurchaseState.PURCHASED == purchase.getState()) {
          }
        } else if (ItemType.SUBSCRIPTION == purchase.getItemType()) {
        }
        // Unity hears success before the server confirms; consumption happens later in
        // SendPurchaseDataToOasisPlatform, only on a confirmed response.
        activity.paymentCallBack(true);
        try {
          SendPurchaseDataToOasisPlatform(purchase);
        }
        catch (Exception ex){
          Log.w(TAG,"flexion: SendPurchaseDataToOasisPlatform Exception"+ex.getMessage());
        }
      }

      @Override
      public void onPending(Purchase purchase) {
        Log.w(TAG,"flexion: OnPurchaseFinishedCallback onPending itemType: "+purchase.getItemType() +", state "+purchase.getState());
      }

      @Override
      public void onUserCanceled() {
        Log.w(TAG,"flexion: OnPurchaseFinishedCallback onUserCanceled");
        activity.paymentCallBack(false);
      }

      @Override
      public void onError(BillingError billingError) {
        Log.w(TAG,"flexion: OnPurchaseFinishedCallback onError responseType: "+billingError.getResponseType());
        activity.paymentCallBack(false);
      }
    };

    queryItemDetailsCallBack = new OnQueryItemDetailsFinishedCallback() {
      @Override
      public void onSuccess(ItemType itemType, Map<String, Item> itemDetails) {
        Log.w(TAG,"flexion: OnQueryItemDetailsFinishedCallback onSuccess itemType: "+itemType+", itemDetails "+itemDetails.toString());
        List<Map<String,String>> detailsList = new ArrayList<>();

        // Only in-app items are sent to Unity; subscription details are ignored.
        if (ItemType.IN_APP == itemType) {
          for (String sku : itemDetails.keySet()) {
            Item item = itemDetails.get(sku);
            String price = item.getPrice();

            // Each entry has the same {"productId","price"} shape as the SdkPlatform path in
            // getProductData, so Unity handles both alike.
            Map<String,String> dataMap = new HashMap<String, String>();
            dataMap.put("productId",sku);
            dataMap.put("price",price);

            detailsList.add(dataMap);
          }

          String outMessage = new Gson().toJson(detailsList);
          UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnGetProductData", outMessage);

          // Queries existing purchases for the same skus, so purchases already made but not
          // consumed are sent to the server again.
          List<String> productList =new ArrayList<String>(itemDetails.keySet());
          activity.billingService.getPurchases(ItemType.IN_APP, productList, activity.queryGetPurchasesCallback);

        } else if (ItemType.SUBSCRIPTION == itemType) {
        }
      }

      @Override
      public void onError(BillingError billingError) {
        Log.w(TAG,"flexion: OnQueryItemDetailsFinishedCallback onError responseType: "+billingError.getResponseType());
      }
    };

    onConsumeFinishedCallBack = new OnConsumeFinishedCallback() {
      @Override
      public void onSuccess() {
        Log.w(TAG,"flexion: onConsumeFinishedCallBack onSuccess");
      }

      @Override
      public void onError(BillingError billingError) {
        Log.w(TAG,"flexion: onConsumeFinishedCallBack onError responseType: "+billingError.getResponseType());
      }
    };

    queryGetPurchasesCallback = new OnQueryGetPurchasesFinishedCallback() {
      @Override
      public void onSuccess(ItemType itemType, Map<String, Purchase> purchaseMap) {
        Log.w(TAG,"flexion: queryGetPurchasesCallback onSuccess");
        // Keeps the map, then sends each purchase; a failure on one is logged and the loop goes on
        // to the next.
        _allPurchases = purchaseMap;

        for (Purchase purchase : _allPurchases.values()) {
          try {
            SendPurchaseDataToOasisPlatform(purchase);
          }
          catch (Exception ex){
            Log.w(TAG,"flexion: SendPurchaseDataToOasisPlatform Exception"+ex.getMessage());
          }

        }
      }

      @Override
      public void onError(BillingError billingError) {
        Log.w(TAG,"flexion: queryGetPurchasesCallback onError responseType: "+billingError.getResponseType());
      }
    };

    // Both support checks only log their results; nothing here is disabled when billing is
    // unavailable.
    billingService.isBillingSupported(ItemType.SUBSCRIPTION, subscriptionBillingSupportedListener);
    billingService.isBillingSupported(ItemType.IN_APP, inAppBillingSupportedListener);
  }


  // for unity sendmessage
  public static void login(){
    Log.w(TAG,"Login");
    // -1 is passed to the SDK login as is.
    SdkPlatform.login(activity, -1);
  }

  public static void setRoleInfo(String roleInfoStr){

    Log.w(TAG,"setRoleInfo："+ roleInfoStr);

    // Invalid JSON ends here: nothing is sent to the SDK or stored.
    RoleInfo roleInfo = ParseRoleInfo(roleInfoStr);

    if(roleInfo == null)
      return;

    SdkPlatform.setRoleInfo(roleInfo);
    // The raw JSON string is stored so that GetRoleInfoInStore can parse it again in later
    // sessions.
    StoreRoleInfo(roleInfoStr);
    GlobalApplication.OnLoadUserInfo(roleInfo.roleId, roleInfo.serverId);
  }

  private static RoleInfo ParseRoleInfo(String roleInfoStr)
  {
    Gson gson = new Gson();
    try {
      RoleInfo roleInfo = new RoleInfo();

      // Each value must arrive as a JSON string, e.g. "roleLevel":"12" gives level 12. Gson reads
      // bare numbers into a raw Map as Double, which fails the String use and ends in the catch.
      Map<String, String> data = gson.fromJson(roleInfoStr, Map.class);
      // Missing keys default to "" for text and 0 for levels.
      roleInfo.serverId = data.containsKey("serverId") ? data.get("serverId") : "";
      roleInfo.serverName = data.containsKey("serverName") ? data.get("serverName") : "";
      roleInfo.serverType = data.containsKey("serverType") ? data.get("serverType") : "";
      roleInfo.roleId = data.containsKey("roleId") ? data.get("roleId") : "";
      roleInfo.roleName = data.containsKey("roleName") ? data.get("roleName") : "";
      roleInfo.level = data.containsKey("roleLevel") ? Integer.valueOf(data.get("roleLevel")) : 0;
      roleInfo.vipLevel = data.containsKey("roleVipLevel") ? Integer.valueOf(data.get("roleVipLevel")) : 0;

      return roleInfo;
    } catch (Exception e) {
      Log.w(TAG,"ParseRoleInfo error info is " + roleInfoStr);
      return null;
    }
  }

  public static String getUserInfo(){
    UserInfo info = SdkPlatform.getUserInfo();

    Map<String,String> outData = new HashMap<String, String>();
    outData.put("oasisUid", info.uid);
    outData.put("token", info.token);

    Gson gson = new Gson();
    return gson.toJson(outData);
  }


  public static boolean hasLogin(){
    UserInfo userInfo = SdkPlatform.getUserInfo();
    // True only when a user exists and both uid and token are non-empty.
    return userInfo != null &&
            !TextUtils.isEmpty(userInfo.uid) &&
            !TextUtils.isEmpty(userInfo.token);
  }

  public static void switchAccount(){
    Log.w(TAG,"SwitchAccount");
    SdkPlatform.switchUser(activity);
  }

  public static String getDeviceUuid(){
    return GlobalApplication.GetDeviceUUID();
  }

  public static String getSdkDeviceId(){
    return SdkPlatform.getChannelInfo().device_id;
  }

  public static void showPersonalCenter(){
    Log.w(TAG,"ShowPersonalCenter");
    SdkPlatform.showPersonalCenter(activity);
  }

  public static int getVersionCode() {
    Log.w(TAG, "GetVersionCode");

    try {
      // Returns 0 when the package info cannot be read.
      return GlobalApplication.GetInstance().getPackageManager().getPackageInfo(GlobalApplication.GetInstance().getPackageName(), 0).versionCode;
    } catch (Exception e) {
      Log.e(TAG, "Get version code failed", e);
      return 0;
    }
  }

  public static void deposit(String productId, double amounts, int gameCoins, String currencyCode,String preOrderId){
    Log.w(TAG,"Deposit\n" +
                    "productId:"+productId
            +" amounts:"+amounts
            +" gameCoins:"+gameCoins
            +" currencyCode:"+currencyCode
            +" preOrderId:"+preOrderId
    );

    // Only one purchase can be pending; a second call logs and returns without any result to
    // Unity.
    if (_currProductId != null) {
      Log.e(TAG, "ProductId " + productId + " has not been handled by SDK");
      return;
    }

    // Recorded before either purchase path starts, so getExtendValue and the purchase callbacks
    // can find them.
    _currProductId = productId;
    _currPreOrderId = preOrderId;

    // UseFelxionSdkForPay selects the path; the billingService path runs on the UI thread, which
    // launchPurchaseFlow is given as activity.
    if(UseFelxionSdkForPay()){
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          //初始化参数
          UserInfo userInfo = SdkPlatform.getUserInfo();
          RoleInfo roleInfo = GetRoleInfoInStore();

          Map<String,String> paramsData = new HashMap<String, String>();
          paramsData.put("user_id", userInfo.uid);
          paramsData.put("merchant_shop_server_id", roleInfo.serverId);
          paramsData.put("merchant_shop_server_type", roleInfo.serverType);
          paramsData.put("user_role_id", roleInfo.roleId);
          // Amount, statistics amount, currency and coin are sent empty; the pre-order id travels
          // in "ext".
          paramsData.put("amount", "");
          paramsData.put("statistics_amount", "");
          paramsData.put("currency", "");
          paramsData.put("coin", "");
          paramsData.put("level", roleInfo.level + "");
          paramsData.put("ext", _currPreOrderId);
          paramsData.put("user_role", roleInfo.roleName);
          paramsData.put("package_name", GlobalApplication.GetInstance().getPackageName());
          paramsData.put("channel_code", GetPlatform());

          // Puts a backslash before every double quote, e.g. {"a":"b"} becomes {\"a\":\"b\"}.
          String payload = new Gson().toJson(paramsData).replaceAll("\\\"","\\\\\\\"");

          Log.w(TAG, "flexion: launchPurchaseFlow, payload: " + payload);
          activity.billingService.launchPurchaseFlow(activity, productId, ItemType.IN_APP, payload, activity.purchaseFinishedCallback);
        }
      });
    }
    else{
      // currencyCode must exactly match a CurrencyCode constant name, or valueOf throws
      // IllegalArgumentException.
      SdkPlatform.purchase(activity, productId, amounts, gameCoins, CurrencyCode.valueOf(currencyCode));
    }

  }

  public static void getProductData(String productIdsStr){
    // Expects a JSON array of product ids such as ["gem_1","gem_2"].
    List productIds = new Gson().fromJson(productIdsStr,List.class);

    if(UseFelxionSdkForPay())
    {
      Log.w(TAG, "flexion: getItemDetails, productList: "+productIds.toString());
      activity.billingService.getItemDetails(ItemType.IN_APP, productIds, activity.queryItemDetailsCallBack);
    }
    else {
      // Both paths end in OnGetProductData with a list such as
      // [{"productId":"gem_1","price":"$0.99"}].
      SdkPlatform.getProductData(activity, productIds, new SdkCallback() {
        @Override
        public void success(Object o) {
          Log.w(TAG, "GetProductData:success");
          Map<String, ProductInfo> productInfoMap = (Map<String, ProductInfo>) o;
          List<Map<String, String>> outData = new ArrayList<>();
          for (Map.Entry<String, ProductInfo> entry : productInfoMap.entrySet()) {
            ProductInfo pi = entry.getValue();
            Map<String, String> data = new HashMap<>();
            data.put("productId", pi.getProductId());
            data.put("price", pi.getPrice());
            outData.add(data);
          }

          Gson gson = new Gson();
          String message = gson.toJson(outData);
          UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnGetProductData", message);

        }
        @Override
        public void error(String s) {
          // On failure Unity gets no message.
          Log.e(TAG, "GetProductData:fail " + s);
        }
      });
    }
  }

  public static void contactCustomerService(){
    SdkPlatform.contactCustomerService(activity);
  }

  public static void showOGMenu(boolean show) {
    Log.w(TAG, "showOGMenu:"+show);

    // Menu type 2 is passed to showMenu as is.
    int type = 2;

    SdkPlatform.showMenu(MainActivity.activity, type, show);
  }

  public static String GetFCMToken(){
    String token = FirebaseInstanceId.getInstance().getToken();
    // Returns "" instead of null when no token is available yet.
    return  token != null ? token : "";
  }

  public static void NotificationMessage(int id, String title, int delay, int priority, String sound, boolean bagde){
    String appName = activity.getResources().getString(R.string.app_name);

    Log.w(TAG, "NotificationMessage: id " + id + ", delay " + delay + ", message " + title+ ", color " + priority + ", bundle " + sound + ", app name " + appName);

    String smallIcon = "notify_icon_small";
    String largeIcon = "app_icon";
    String style = "default";
    // delay is multiplied by 1000 before being passed, e.g. 60 becomes 60000.
    UnityNotificationManager.SetNotification(id, delay * 1000, appName, title, title, 1, null, 1, 1, largeIcon, smallIcon, priority, sound, style, null);
  }

  public static void CleanNotification(){
    // Scheduled notifications are cancelled first, then the ones already shown are cleared.
    UnityNotificationManager.CancelAllNotifications();
    UnityNotificationManager.ClearShowingNotifications();
  }
  /**
   * Returns the screen-off timeout in ms, 30000 when the setting is absent, 0 for values above
   * 86400000 (one day), and -1 with no activity.
   */
  public static int GetScreelLockTimeoutMsec() {
    if(activity != null) {
      int screenOffTime = 30 * 1000;
      float timeLock = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenOffTime);
      if(timeLock > 24 * 60 * 60 * 1000) {
        return 0;
      }
      else {
        return (int) timeLock;
      }
    }
    return -1;
  }

  public static void SetScreenBrightness(final float val){
    if(activity != null) {
      // Window attributes must change on the UI thread, as Unity calls arrive on other threads.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
          // Android treats 0 to 1 as the brightness range and a negative value as following the
          // system setting.
          lp.screenBrightness = val;
          activity.getWindow().setAttributes(lp);
        }
      });
    }
  }

  public static void showExitDialog(){
    Log.w(TAG,"ShowExitDialog");
    UnityPlayer.UnitySendMessage(UNITY_OBJECT, "ShowExitDialog", "");
  }

  public static String getVersionName() {
    Log.w(TAG, "GetVersionName");

    try {
      // Returns "Unknown" when the package info cannot be read; GetParametersInternal sends that
      // string as the version.
      return GlobalApplication.GetInstance().getPackageManager().getPackageInfo(GlobalApplication.GetInstance().getPackageName(), 0).versionName;
    } catch (Exception e) {
      Log.e(TAG, "Get version code failed", e);
      return "Unknown";
    }
  }

  public int GetObbStatus(){
    // Last status set by updateStatus; 0 until the OBB check reports.
    return _obbStatus;
  }

  private static void TrackCustomEvent(String event_id, String[] parameters) {
    String[] user_data = GlobalApplication.GetUserData();
    // copyOf pads with nulls, then the user data fills the tail; e.g. 1 caller parameter and 2
    // user entries give 3 entries.
    String[] allParameters = Arrays.copyOf(parameters, parameters.length + user_data.length);
    System.arraycopy(user_data, 0, allParameters, parameters.length, user_data.length);

    // The analytics event gets a "tga_" prefix and the parameters as a JSON object. BI receives the
    // id without the prefix and only the caller's parameters, to which ReportToBIInternal adds the
    // internal ones.
    TrackEvent(0, String.format("tga_%s", event_id), CombineParameters(allParameters));
    ReportToBIInternal(event_id, parameters);
  }


  public static void TrackEvent(int type, String event_id, String parameterString) {
    Log.d(TAG, "TrackEvent: " + parameterString);
    Log.d(TAG, "TrackEvent: " + event_id);
    // Invalid JSON gives a null map, which is passed to logEvent as is.
    SdkPlatform.logEvent(event_id, GetJsonMap(parameterString), type);
  }

  /**
   * Parses a JSON object into a map and returns null, with a log, when parsing fails.
   */
  public static Map<String, Object> GetJsonMap(String messages) {
    Gson gson = new Gson();
    try {
      return gson.fromJson(messages, Map.class);
    } catch (Exception e) {
      Log.w(TAG, "GetJsonMap parse fail " + messages);
      return null;
    }
  }

  public static void trackScene(String event_id, boolean isStart) {
    // Same "tga_" prefix as TrackCustomEvent, so scene names and event names line up.
    event_id = String.format("tga_%s", event_id);
    Log.i(TAG, "trackScene: " + event_id + ",isStart: " + isStart);
    if (isStart) {
      SdkPlatform.trackSceneStart(activity, event_id);
    } else {
      SdkPlatform.trackSceneEnd(activity, event_id);
    }
  }

  public static void ReportToBIInternal(String event_id, String[] parameters) {
    try {
      String[] internalParameters = GetParametersInternal();
      // Caller parameters come first and the internal device parameters follow.
      String[] allParameters = new String[internalParameters.length + parameters.length];
      System.arraycopy(parameters, 0, allParameters, 0, parameters.length);
      System.arraycopy(internalParameters, 0, allParameters, parameters.length, internalParameters.length);

      AsyncHttpClient.ReportToBI(event_id, allParameters);
    } catch (Exception e) {
      // Any failure while building or sending is logged at debug level only, so reporting never
      // fails the caller.
      Log.d(TAG, "ReportToBI->" + event_id + ": " + e.getMessage());
    }
  }

  public static String[] GetParametersInternal() {
    String app = "OPM";
    String version = getVersionName();
    // Builds language plus country, e.g. "en_US", or only "en" when the country is empty.
    String lang = TextUtils.isEmpty(Locale.getDefault().getLanguage()) ? "" : Locale.getDefault().getLanguage();
    lang = lang + (TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "" : "_" + Locale.getDefault().getCountry());
    int build = getVersionCode();
    String country = Locale.getDefault().getCountry();
    // Every entry is "key=value" with the value URL-encoded; build is a plain number and app is
    // fixed.
    return new String[]{
            "uuid=" + UrlEncode(getDeviceUuid()),
            "app=" + app,
            "version=" + UrlEncode(version),
            "build=" + build,
            "lang=" + UrlEncode(lang),
            "os=" + UrlEncode("android"),
            "os_version=" + UrlEncode(Build.VERSION.RELEASE),//Android os version
            "platform=" + UrlEncode(GetPlatform()),
            // device general
            "BOOTLOADER=" + UrlEncode(Build.BOOTLOADER),
            "BRAND=" + UrlEncode(Build.BRAND),
            "CPU_ABI=" + UrlEncode(Build.CPU_ABI),
            "CPU_ABI2=" + UrlEncode(Build.CPU_ABI2),
            "DEVICE=" + UrlEncode(Build.DEVICE),
            "DISPLAY=" + UrlEncode(Build.DISPLAY),
            "RADIOVERSION=" + UrlEncode(Build.getRadioVersion()),
            "FINGERPRINT=" + UrlEncode(Build.FINGERPRINT),
            "HARDWARE=" + UrlEncode(Build.HARDWARE),
            "HOST=" + UrlEncode(Build.HOST),
            "ID=" + UrlEncode(Build.ID),
            "MANUFACTURER=" + UrlEncode(Build.MANUFACTURER),
            "MODEL=" + UrlEncode(Build.MODEL),
            "SERIAL=" + UrlEncode(Build.SERIAL),
            "PRODUCT=" + UrlEncode(Build.PRODUCT),
            "TAGS=" + UrlEncode(Build.TAGS),
            "TYPE=" + UrlEncode(Build.TYPE),
            "USER=" + UrlEncode(Build.USER),
            "country=" + UrlEncode(country)
    };
  }

  private static String UrlEncode(String val) {
    // Null or empty values become "", so every key is still sent, e.g. "RADIOVERSION=" when there
    // is no radio version.
    if (TextUtils.isEmpty(val)) {
      return "";
    }
    // Form encoding, so for example a space becomes "+".
    return URLEncoder.encode(val);
  }

  public static String getSystemInfo() {
    Log.w(TAG, "getSystemInfo");

    String[] parameters = GetParametersInternal();
    StringBuilder out = new StringBuilder();

    // Every pair is followed by "&", the last too, e.g. "uuid=abc&app=OPM&...&country=US&".
    for (String parameter : parameters) {
      out.append(parameter).append("&");
    }

    return out.toString();
  }

  private static String CombineParameters(String[] parameters) {
    String[] internal_para = GetParametersInternal();

    // Each "key=value" becomes a member of one JSON object, the caller's parameters first, then the
    // internal ones, which win on a repeated key.
    Map<String, String> json = new HashMap<>();

    for (String[] group : new String[][]{parameters, internal_para}) {
      for (String p : group) {
        // A limit of 2 keeps later '=' in the value: "a=b=c" gives key "a" and value "b=c", and
        // "flag" gives value "".
        String[] pair = p.split("=", 2);
        json.put(pair[0], pair.length > 1 ? pair[1] : "");
      }
    }

    return new Gson().toJson(json);
  }

  public static boolean getHasCutout(){
    return ScreenAdapterUtil.hasNotchScreen(activity);
  }

  public static String getMemoryInfo() {

    String msg = "";

    // Uses UnityPlayer.currentActivity rather than the static activity.
    ActivityManager mActivityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    mActivityManager.getMemoryInfo(memInfo);
    // ActivityManager reports bytes, so dividing by 1024 gives kB; the Debug.MemoryInfo fields
    // below are already in kB.
    msg += "totalMem : " + memInfo.totalMem / 1024 + "k"; // API16 以上才能使用
    msg += " | availMem : " + memInfo.availMem / 1024 + "k";
    msg += " | threshold : " + memInfo.threshold / 1024 + "k";

    Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
    Debug.getMemoryInfo(debugInfo);
    msg += " # dalvikPrivateDirty : " + debugInfo.dalvikPrivateDirty + "k";
    msg += " | nativePrivateDirty : " + debugInfo.nativePrivateDirty + "k";
    msg += " | otherPrivateDirty : " + debugInfo.otherPrivateDirty + "k";
    msg += " | totalPrivateDirty : " + debugInfo.getTotalPrivateDirty() + "k";

    // (Note that shared memory is not included
    // in Private Dirty although it is separately
    // accounted for.)
    msg += " | dalvikSharedDirty : " + debugInfo.dalvikSharedDirty + "k";
    msg += " | nativeSharedDirty : " + debugInfo.nativeSharedDirty + "k";
    msg += " | otherSharedDirty : " + debugInfo.otherSharedDirty + "k";
    msg += " | totalSharedDirty : " + debugInfo.getTotalSharedDirty() + "k";

    // Proportional set size
    msg += " | dalvikPss : " + debugInfo.dalvikPss + "k";
    msg += " | nativePss : " + debugInfo.nativePss + "k";
    msg += " | otherPss : " + debugInfo.otherPss + "k";
    msg += " | totalPss : " + debugInfo.getTotalPss() + "k";
    // Adds up the three totals above exactly as listed.
    msg += " | total : " + (debugInfo.getTotalPrivateDirty() + debugInfo.getTotalSharedDirty() + debugInfo.getTotalPss()) + "k";

    return msg;
  }


  /**
   * Shared preference key under which setRoleInfo stores the role JSON.
   */
  private static final String STORE_KEY_ROLE_INFO = "game_roleinfos";

  /**
   * 保存玩家信息
   */
  public static void StoreRoleInfo(String roleinfos){

    GlobalApplication.StoreVal(STORE_KEY_ROLE_INFO, roleinfos);
  }

  public static RoleInfo GetRoleInfoInStore()
  {
    // An empty value, no stored value or JSON that does not parse all give null.
    String roleInfoStr = GlobalApplication.GetVal(STORE_KEY_ROLE_INFO,"");

    if(roleInfoStr == null || roleInfoStr == "")
      return null;

    return  ParseRoleInfo(roleInfoStr);

  }


  public static boolean CanOpenApp(String scheme){
    PackageInfo packageInfo = null;
    try {
      // scheme is used as a package name; the result is true only if that package is installed.
      packageInfo = GlobalApplication.GetInstance().getPackageManager().getPackageInfo(scheme, 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG,"CanOpenApp false:"+scheme);
    }
    return packageInfo != null;
  }

  public static void restartGame(){
    Log.w(TAG,"restartGame");

    Intent intent = new Intent(activity,MainActivity.class);
    // Starts a fresh task in place of the current one, then ends the process, so all static state
    // such as the pending purchase is reset.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
    System.exit(0);
  }

  public static int CheckDeviceRootStatus(){
    // Same checks as CheckRootPermission, returned as 1 or 0 instead of being sent to Unity.
    boolean isRooted = checkSuperuserApk();
    if (!isRooted)
    {
      isRooted = checkRootPathSU();
    }

    Log.w(TAG,"CheckRootPermission : status "+isRooted);
    return isRooted ? 1 : 0;
  }

  /**
   *  obb check
   */
  private int _obbStatus = 0;
  // obb download start
  final Handler mHandler = new Handler() {
    // The Handler is bound to the thread that creates the activity, so the check steps run there
    // in this order: stub, check, start.
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_ID_START_OBB_CHECK:
          if (downloadHelper != null) {
            downloadHelper.createStub();
            downloadHelper.startCheck();
            downloadHelper.onStart();
          }
          break;
      }
      super.handleMessage(msg);
    }
  };
  public static final int MSG_ID_START_OBB_CHECK = 1;

  public void startOBBCheck() {
    Log.w(TAG,"PackageType release Platform google");
    if (!"release".equals("release")) {
      return;
    }
    if (!"google".equals("google") && !"google".equals("flexion")) {
      return;
    }

    // With OBB checking off, Unity is told status 4 with download state 0 at once, and no check
    // runs.
    if(!BuildConfig.CHECK_OBB){
      updateStatus(4,0);
      return;
    }
    TrackCustomEvent("Loading_JavaStartObbCheck", new String[]{});

    Log.w(TAG, "--- start obb check");
    // Posted rather than run directly, so the check starts only after initOasisSDK has returned.
    mHandler.sendEmptyMessage(MSG_ID_START_OBB_CHECK);
  }

  public void updateStatus(int status, int downloadState) {
    _obbStatus = status;
    // Unity receives "status;downloadState", e.g. "1;5"; status 1 is also reported to BI with its
    // download state.
    UnityPlayer.UnitySendMessage(UNITY_OBJECT, "UpdateAndroidObbStatus", status + ";" + downloadState);
    if(status == 1){
      ReportToBIInternal("AndroidDownloadingObb",new String[]{"state="+downloadState});
    }
  }

  public void updateProgress(float progress, long current, long total) {
    // Unity receives "progress;current;total", e.g. "0.5;512;1024".
    UnityPlayer.UnitySendMessage(UNITY_OBJECT, "UpdateAndroidObbProgress", progress + ";" + current + ";" + total);
  }

  public static boolean CheckPermissions(String[] permissions, String[] permissionNotices){
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean hasAllPermission = true;

      // Stops at the first permission not granted.
      for (String p : permissions)
        if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
          hasAllPermission = false;
          break;
        }

      Log.w(TAG, "游戏申请所需权限验证：\n调用函数SdkPlatform.checkPermissions;当前语言：" + _currentGameLanguage.name() + ", permissions "+permissions.toString());

      // A missing permission triggers the SDK request and returns false; the user's answer arrives
      // later in onActivityResult. Below API 23 the result is always true.
      if (hasAllPermission == false)
      {
        SdkPlatform.checkPermissions(MainActivity.activity, REQUEST_CODE, permissions, permissionNotices, _currentGameLanguage);
        result = false;
      }
    }
    return result;
  }

  public static boolean CheckRecordAudioPermission(){
    // Clearing the flag makes onActivityResult neither start the SDK nor repeat the request for
    // this answer.
    isCheckingNecessaryPermission = false;
    return CheckPermissions(new String[]{Manifest.permission.RECORD_AUDIO}
            , new String[]{"RECORD_AUDIO"});
  }

  public static String GetPlatform(){
    // Sent as the BI platform parameter and as channel_code in the purchase payload.
    return "google";
  }

  public static boolean isApkInDebug(Context context) {
    return false;
  }

  /**
   * Selects the billing path in deposit and getProductData; with false, SdkPlatform handles
   * purchases and product data.
   */
  public static boolean UseFelxionSdkForPay(){
    return false;
  }

  /**
   * Posts the purchase JSON, its signature and the package name as a form, asynchronously; the
   * purchase is consumed only after the server accepts it.
   */
  public static void SendPurchaseDataToOasisPlatform(Purchase purchase) throws Exception{
    Map<String, String> outData = new HashMap<String, String>();
    // Final so that the response callback can consume this exact purchase.
    final String token = purchase.getToken();

    Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform purchase to json" + purchase.toJson()+", sig "+purchase.getSignature()+", pacakge name "+GlobalApplication.GetInstance().getPackageName());
    outData.put("purchase_data", purchase.toJson());
    outData.put("f_signatrue", purchase.getSignature());
    outData.put("package_name", GlobalApplication.GetInstance().getPackageName());

    OkHttpClient httpClient = new OkHttpClient();
    FormBody.Builder builder = new FormBody.Builder();
    for (Map.Entry<String, String> map : outData.entrySet()) {
      builder.add(map.getKey(), map.getValue());
    }
    FormBody requestBody = builder.build();
    String address = "https://channel.payments.example/api/flexion/notification";
    final Call call = httpClient.newCall(new Request.Builder().url(address).post(requestBody).build());

    call.enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform onFailure"+e.getMessage());
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          String message = response.body().string();
          JSONObject object = new JSONObject(message);
          Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform onResponse " + message+", status "+ object.getString("status")+", code "+object.getString("code"));
          // Consumes only when status is "OK" and code is 1000000; otherwise the purchase stays
          // unconsumed and the next getPurchases query sends it again.
          if (object.getString("status").equals("OK") && object.getInt("code") == 1000000) {
            // consume
            Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform consumePurchase");
            activity.billingService.consumePurchase(token, activity.onConsumeFinishedCallBack);
          }
          // The response is closed on both the success path and the JSON-error path.
          response.close();
        } catch (JSONException ex) {
          Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform onResponse json fail " + ex.getMessage());
          response.close();
        }
      }
    });
  }

  /**
   * title is not passed on to the SDK share call.
   */
  public static void Share(String fileUri, String title, String text, String url){
    // share(text, imagePath, link, channels…): no channel given offers every channel the server allows
    SdkPlatform.share(activity, text, fileUri, url);
  }

  public void onShare(boolean isSuccess, String errorMsg){
    Log.w(TAG, "onShare: isSuccess " + isSuccess + ", error " + errorMsg);

    Map<String, String> map = new HashMap<String, String>();
    // Unity receives JSON such as {"isSuccess":"1","error":null}.
    map.put("isSuccess", String.valueOf(isSuccess ? 1 : 0));
    map.put("error", errorMsg);

    String result = new Gson().toJson(map);

    UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnShareCallback", result);
  }

  public static void ConnectAccount(String type){
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // type is only logged; every call connects a Facebook account, on the UI thread.
        Log.w(TAG, "ConnectAccount: type " + type);
        SdkPlatform.connectFacebook(activity);
      }
    });
  }

  public void OnConnectAccount(boolean isSuccess, String error, boolean isBindSuccess){
    Log.w(TAG, "OnConnectAccount: isSuccess " + isSuccess + ", error " + error + "is api bind "+isBindSuccess);

    // Unity is told only when isBindSuccess is true; other results are only logged.
    if (isBindSuccess) {
      Map<String, String> map = new HashMap<String, String>();
      map.put("isSuccess", String.valueOf(isSuccess ? 1 : 0));
      map.put("error", error);

      String result = new Gson().toJson(map);

      UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnConnectAccount", result);
    }
  }

  public static boolean IsGoogleViewVisible()
  {
    // Always true.
    return true;
  }

  ///////////////////////////////////////////
}
