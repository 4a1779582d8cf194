/*
 * Static helpers used across the SDK. They keep no state of their own and read and write the
 * shared singletons AppConfig and SdkGlobals. Optional third-party libraries (VK, Plug, QR, Line,
 * Samsung, KTPlay) are detected by looking up a class by name, and the VK, Plug and QR entry
 * points check for their library before launching an activity or calling the library. share()
 * either launches one channel directly or builds a bottom popup menu with one row per channel.
 * Callback and API events go through writeEventLog, which prints to Logcat and, in sandbox mode,
 * can also upload the event. The class also sends step and level analytics, decides when to
 * refresh the player token from its JWT expiry, and assembles channel attribution data.
 */
package com.games.sdk.base.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.auth0.android.jwt.JWT;
import com.games.plug.SdkPlugUtils;
import com.games.sdk.ChannelInfo;
import com.games.sdk.RoleInfo;
import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.activity.R;
import com.games.sdk.activity.SdkQRUtilActivity;
import com.games.sdk.activity.SdkShareActivity;
import com.games.sdk.activity.SdkShareByTwitterActivity;
import com.games.sdk.activity.SdkShareByVKActivity;
import com.games.sdk.activity.SdkVKRequestActivity;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.notchfit.NotchUtils;
import com.games.sdk.base.notchfit.args.NotchProperty;
import com.games.sdk.base.report.ReportManager;
import com.games.sdk.vo.CountryUtils;
import com.games.sdk.vo.FBPageInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and there are no fields, so all state lives in AppConfig, SdkGlobals and
 * the preferences reached through SdkUtils.
 */
public class SdkUtils2 {
    //将返回数据中的area存入内存配置
    public static void applyArea(Map<String, String> datas) {
        // A null map returns at once and leaves the area already stored in AppConfig unchanged.
        if (datas == null) {
            return;
        }
        if (datas.containsKey("area")) {
            String area = datas.get("area");
            // An empty or null "area" value is ignored, so a reply without a usable area never
            // clears the area held in memory.
            if (!TextUtils.isEmpty(area) ) {
                AppConfig.getInstance().area = area;
            }
        }
    }

    /**
     * Reports the startup steps as analytics. Once step 3 has been reported, the saved flag
     * sdk_step_key is 1 and every later call returns here without logging anything.
     */
    public static void trackStep(String type) {
        int sdk_step_key = (int) SdkUtils.getPreference("sdk_step_key", 0);
        if (sdk_step_key == 1) {
            //已调用过
            return;
        }
        long cur = System.currentTimeMillis();
        Map<String, Object> data = new HashMap<>();
        // The subtraction runs before the string concatenation, so this stores the elapsed
        // milliseconds since SdkGlobals.sdkStartTime as text, for example start 1000 and now 4500
        // gives "3500".
        data.put("from_origin", cur - SdkGlobals.sdkStartTime + "");
        // Step 1 has no earlier step, so its gap is fixed at "0". Every other type measures from
        // the lastStepTime left by the previous call, for example step 1 at 2000 and step 2 at
        // 2600 gives from_prev "600".
        if ("sdk_track_step1".equalsIgnoreCase(type)) {
            data.put("from_prev", "0");
        } else {
            long from_prev = cur - SdkGlobals.lastStepTime;
            data.put("from_prev", from_prev + "");
        }
		SdkUtils.logEvent(type, data, null, SdkPlatformConstant.REPORT_TYPE_MDATA);

        // This runs after every reported step, including step 1, so the next step's from_prev is
        // measured from this one.
        SdkGlobals.lastStepTime = cur;
        // Only step 3 sets the flag, so steps 1 and 2 are reported again on every call until step
        // 3 has been reported once.
        if ("sdk_track_step3".equalsIgnoreCase(type)) {
            SdkUtils.savePreference("sdk_step_key", 1);
        }
    }

    /**
     * Runs the system ping with time as the packet count (-c) on a new thread, so the caller never
     * waits. It parses packet loss and the min/avg/max round-trip times from the output and
     * reports them as "sdk_ping" together with the current network type.
     */
    public static void pingHost(String target, int time) {
        final String host = target;
        final String command = "ping -c " + time + " " + host;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = new HashMap<>();
                try {
                    Process proc = Runtime.getRuntime().exec(command);
                    // The process is awaited first, so its output is read only after ping has
                    // exited.
                    proc.waitFor();
                    InputStream inputStream = proc.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuffer stringBuffer = new StringBuffer();
                    String line = null;
                    // Lines are joined without separators, so the index searches below work on one
                    // continuous string.
                    while ((line = reader.readLine()) != null) {
                        stringBuffer.append(line);
                    }
                    reader.close();
                    proc.destroy();
                    String stringBufferStr = stringBuffer.toString();
                    // The loss runs from just past "received," (9 characters) to two characters
                    // before the last "packet". For "4 received, 0% packet loss" the substring is
                    // " 0", which trim makes "0", so the percent sign is left out.
                    int end_sentence = stringBufferStr.lastIndexOf("received,");
                    int pos1 = stringBufferStr.lastIndexOf("packet") - 2;
                    data.put("net_type", AppConfig.getInstance().netType.toLowerCase());
                    data.put("net_subtype", AppConfig.getInstance().netSubtype);
                    if (end_sentence != -1 && pos1 != -1) {
                        String loss = stringBufferStr.substring(end_sentence + 9, pos1);
                        data.put("loss", loss.trim());
                    }
                    // For "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" the text between the last
                    // "=" and the last "ms" is "10.1/12.3/15.0/1.2". After splitting, index 0 is
                    // min, index 1 is avg and index 2 is max.
                    int lastIndexOf = stringBufferStr.lastIndexOf("=");//h=5多个=号，要求最后一个=号
                    int indexOf = stringBufferStr.lastIndexOf("ms");
                    String rttStats = stringBufferStr.substring(lastIndexOf + 1, indexOf);
                    String[] list = rttStats.trim().split("/");
                    // With fewer than three fields the round-trip keys are left out, but the
                    // report is still sent with the remaining data.
                    if (list != null && list.length > 2) {
                        data.put("min", list[0]);
                        data.put("max", list[2]);
                        data.put("avg", list[1]);
                    }
                    data.put("time", time + "");
                    data.put("target", host);
                    ReportManager.reportMData("sdk_ping", data, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Priority order: the configured countryCode, then defaultCountryCode, then "US". Whichever
     * value wins is passed through CountryUtils.getCode.
     */
    public static String getCountryCode() {
        if (!TextUtils.isEmpty(AppConfig.getInstance().countryCode)) {
            return CountryUtils.getCode(AppConfig.getInstance().countryCode);
        } else if (!TextUtils.isEmpty(AppConfig.getInstance().defaultCountryCode)) {
            return CountryUtils.getCode(AppConfig.getInstance().defaultCountryCode);
        } else {
            return CountryUtils.getCode("US");
        }
    }

    public static String stripPlusPrefix(String area_code) {
        // Null or empty input gives "" rather than null.
        if (TextUtils.isEmpty(area_code)) {
            return "";
        }
        if (area_code.startsWith("+")) {
            // replace removes every "+", not only the leading one: "+86" becomes "86" and "+1+2"
            // becomes "12". Input without a leading "+" is returned as is.
            return area_code.replace("+", "");
        }
        return area_code;

    }

    /**
     * 判断ktplay是否可用
     */
    public static boolean isKTPlayAvailable() {
        // Detects an optional library by loading one of its classes by name. A missing class is
        // logged and reported as false instead of being thrown.
        try {
            Class.forName("com.ktplay.open.KTPlay");
            return true;
        } catch (ClassNotFoundException e) {
            SdkUtils.logError("SDKUtils", "未接入KTPlay");
            return false;
        }
    }

    /**
     * The same class-name check, for the Plug library. Every Plug entry point below calls it
     * first.
     */
    public static boolean isPlugAvailable() {
        try {
            Class.forName("com.games.plug.SdkPlugUtils");
            return true;
        } catch (ClassNotFoundException e) {
            SdkUtils.logError("SDKUtils", "未接入Plug");
            return false;
        }
    }

    /**
     * Besides returning false, this prints the stack trace and logs the likely setup causes along
     * with the exception text.
     */
    public static boolean isLineAvailable() {
        try {
            Class.forName("com.linecorp.linesdk.auth.LineLoginApi");
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            String error = "可能原因：" +
                    "1、没有关联 line-sdk-*.aar\n" +
                    "2、trackinfo.xml中没有配置line_app_channelId参数\n" +
                    e.toString();
            SdkUtils.logError("SDKUtils", error);
            return false;
        }
    }

    public static boolean isSamsungAvailable() {
        try {
            Class.forName("com.samsung.android.sdk.iap.lib.helper.IapHelper");
            return true;
        } catch (ClassNotFoundException e) {
            SdkUtils.logError("SDKUtils", "未接入Samsung");
            return false;
        }
    }

    public static boolean isQRSdkAvailable() {
        try {
            Class.forName("com.games.qr.SdkQRUtils");
            return true;
        } catch (ClassNotFoundException e) {
            SdkUtils.logError("SDKUtils", "未接入QR SDK");
            return false;
        }
    }

    public static boolean isVKAvailable() {
        try {
            Class.forName("com.vk.sdk.VKSdk");
            return true;
        } catch (ClassNotFoundException e) {
            SdkUtils.logError("SDKUtils", "未接入VK");
            return false;
        }
    }

    public static void initVK(Application context) {
        // When the VK library is absent, VKUtils is never called, so init silently does nothing.
        if (isVKAvailable()) {
            VKUtils.init(context);
        }
    }

    /**
     * The scopes are forwarded to VKUtils.login unchanged. Without the VK library the call only
     * logs an error.
     */
    public static void loginVK(Activity activity, String... vkScope) {
        if (!isVKAvailable()) {
            SdkUtils.logError("", "如需使用VK相关功能，请参考文档添加vk的相关库");
            return;
        }
        VKUtils.login(activity, vkScope);
    }

    public static void getFriendsByVK(Activity activity, String requestType, int friend_count, int friend_offset) {
        if (!isVKAvailable()) {
            SdkUtils.logError("", "如需使用VK相关功能，请参考文档添加vk的相关库");
            // Without VK, a registered platform interface still receives vkFriendsListCallback
            // with result 0 and a message, so the game gets an answer instead of nothing.
            if (SdkGlobals.platformInterface != null) {
                SdkGlobals.platformInterface.vkFriendsListCallback(0, "", requestType, "未接入VK库，无法执行");
            }
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, SdkVKRequestActivity.class);
        // from_type 2 marks the friends request for SdkVKRequestActivity, as opposed to 1 used by
        // sendMessageByVK. The count and offset are passed through as extras.
        intent.putExtra("from_type", 2);
        intent.putExtra("request_type", requestType);
        intent.putExtra("friend_count", friend_count);
        intent.putExtra("friend_offset", friend_offset);
        activity.startActivity(intent);
    }

    public static void sendMessageByVK(Activity activity, String message, String... receivers) {
        if (!isVKAvailable()) {
            SdkUtils.logError("", "如需使用VK相关功能，请参考文档添加vk的相关库");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, SdkVKRequestActivity.class);
        // from_type 1: the send path, with the text and the receivers (comma-separated)
        intent.putExtra("from_type", 1);
        intent.putExtra("text", message);
        // A null receivers array becomes an empty user_id instead of failing in join.
        intent.putExtra("user_id", receivers == null ? "" : TextUtils.join(",", receivers));
        intent.putExtra("request_type", "request");
        activity.startActivity(intent);
    }

    /**
     * Reached only from share(). It reports a missing VK library to shareCallback, then logs the
     * call with upload before opening the VK share activity.
     */
    private static void shareByVK(Activity activity, String text, String imgPath, String shareUrl) {
        if (!isVKAvailable()) {
            SdkUtils.logError("", "如需使用VK相关功能，请参考文档添加vk的相关库");
            if (SdkGlobals.platformInterface != null) {
                SdkGlobals.platformInterface.shareCallback("vk", 0, "", "未接入VK库，无法执行");
            }
            return;
        }
        Map<String, Object> datas = new HashMap<>();
        datas.put("share_text", text);
        datas.put("share_img_path", imgPath);
        datas.put("share_link", shareUrl);
        SdkUtils2.trackEvent("SdkPlatform.shareByVK", datas, "API调用成功");
        Intent intent = new Intent();
        intent.putExtra("share_text", text);
        // The image path travels under the extra key share_img_url, while the logged parameter
        // uses share_img_path.
        intent.putExtra("share_img_url", imgPath);
        intent.putExtra("share_link", shareUrl);
        intent.setClass(activity, SdkShareByVKActivity.class);
        activity.startActivity(intent);
    }

    /**
     * No library or config check happens here. share() has already removed twitter when configInfo
     * is missing or disallows it.
     */
    private static void shareByTwitter(Activity activity, String text, String imgPath, String shareUrl) {
        Map<String, Object> datas = new HashMap<>();
        datas.put("share_text", text);
        datas.put("share_img_path", imgPath);
        datas.put("share_link", shareUrl);
        SdkUtils2.trackEvent("SdkPlatform.shareWithTextByTwitter", datas, "API调用成功");
        Intent intent = new Intent();
        intent.putExtra("share_text", text);
        intent.putExtra("share_img_url", imgPath);
        intent.putExtra("share_link", shareUrl);
        intent.setClass(activity, SdkShareByTwitterActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Filters the requested channels, launches the share directly when exactly one channel
     * remains, and otherwise shows a bottom menu of the remaining channels.
     */
    public static void share(Activity activity, String[] types, String text, String imgPath, String shareUrl, int bitmapType) {
        if (types == null || types.length == 0) {
            // A null or empty array offers all three channels.
            types = new String[]{"facebook", "vk", "twitter"};
        }
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
        // remove calls below.
        ArrayList<String> newTypes = new ArrayList<>(Arrays.asList(types));
        if (newTypes.contains("vk") && !isVKAvailable()) {
            newTypes.remove("vk");
            SdkUtils.logError("", "VK分享目前不支持，请确认需求。");
        }
        // Twitter is removed both when no config has been loaded and when the config disallows it.
        if (newTypes.contains("twitter") && (SdkGlobals.configInfo == null || !SdkGlobals.configInfo.getIs_twitter_allowed())) {
            newTypes.remove("twitter");
            SdkUtils.logError("", "Twitter分享目前不支持，请确认需求。");
        }

        if (newTypes.size() <= 0) {
            SdkUtils.logError("", "分享渠道不支持，请检查传入的分享渠道。");
            return;
        } else if (newTypes.size() == 1) {
            if (newTypes.contains("facebook")) {
                // Facebook falls back to a link share when the Facebook app is not installed or no
                // image is given. Otherwise it shares the picture, passing bitmapType as the
                // action.
                if (!SdkUtils.isAppInstalled(activity, "com.facebook.katana") || TextUtils.isEmpty(imgPath)) {
                    try {
                        ReportManager.reportMData("sdk_fbsharelink", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    activity.startActivity(new Intent(activity, SdkShareActivity.class).putExtra("link", shareUrl));
                } else {
                    try {
                        ReportManager.reportMData("sdk_fbsharepic", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    intent.setClass(activity, SdkShareActivity.class);
                    intent.putExtra("bitmaps", imgPath);
                    intent.putExtra("action", bitmapType);
                    intent.putExtra("link", shareUrl);
                    activity.startActivity(intent);
                }
                return;
            } else if (newTypes.contains("twitter")) {
                if (!SdkGlobals.configInfo.getIs_twitter_allowed()) {
                    String error = "当前不支持Twitter分享，请联系运营确认。";
                    SdkUtils.printInfo("SDKUtils", error);
                    return;
                }
                shareByTwitter(activity, text, imgPath, shareUrl);
                return;
            } else if (newTypes.contains("vk")) {
                shareByVK(activity, text, imgPath, shareUrl);
                return;
            }
        }

        // The popup is built from a context localized to the SDK language, or "" when none is set,
        // so its inflated layouts and strings follow that language.
        Context localizedContext = ContextUtils.createContext(activity, TextUtils.isEmpty(AppConfig.getInstance().language) ? "" : AppConfig.getInstance().language);
        final PopupWindow popupWindow = new PopupWindow(localizedContext);
        //分享
        final View bottom_pop_view = ((LayoutInflater) localizedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sdk_ogmenu_bottompop_window, null);
        LinearLayout ll_bottom_pop = (LinearLayout) bottom_pop_view.findViewById(R.id.sdk_ogmenu_bottom_poplayout);
        SdkUtils.printInfo("SDKUtils", Arrays.toString(newTypes.toArray()));
        // One menu row per remaining channel. Facebook with the app installed and an image gets a
        // picture row instead of the generic link row.
        for (final String key : newTypes) {
            //facebook在http和图片都分享的情况下
            if (key.equals("facebook") && SdkUtils.isAppInstalled(localizedContext, "com.facebook.katana") && !TextUtils.isEmpty(imgPath)) {
                //Facebook-图片
                View item_facebook_bitmap = ((LayoutInflater) localizedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sdk_ogmenu_bottompop_window_item, null);
                ImageView iv_bottom_item_image_facebook = (ImageView) item_facebook_bitmap.findViewById(R.id.sdk_ogmenu_bottom_item_image);
                TextView tv_bottom_item_text_facebook = (TextView) item_facebook_bitmap.findViewById(R.id.sdk_ogmenu_bottom_item_text);
                iv_bottom_item_image_facebook.setImageResource(R.drawable.sdk_common_share_facebook);
                tv_bottom_item_text_facebook.setText(R.string.sdk_share_facebook_picture);
                item_facebook_bitmap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ReportManager.reportMData("sdk_fbsharepic", null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent();
                        intent.setClass(localizedContext, SdkShareActivity.class);
                        intent.putExtra("bitmaps", imgPath);
                        // This row exists only when imgPath is non-empty, so the action here is
                        // always 1.
                        intent.putExtra("action", TextUtils.isEmpty(imgPath) ? 2 : 1);
                        activity.startActivity(intent);
                        popupWindow.dismiss();
                    }
                });
                ll_bottom_pop.addView(item_facebook_bitmap);
            }
            // The same test as above, so Facebook gets exactly one row: the picture row when the
            // app and an image are present, otherwise the link row below.
            if (key.equals("facebook") && SdkUtils.isAppInstalled(localizedContext, "com.facebook.katana") && !TextUtils.isEmpty(imgPath)) {
                //上面FB只分享图片
                continue;
            }

            //各个平台走分享主流程
            View item_bottom_pop = ((LayoutInflater) localizedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sdk_ogmenu_bottompop_window_item, null);
            // The channel key is stored as the view tag so one listener can read it back in
            // onClick and pick the channel.
            item_bottom_pop.setTag(key);
            item_bottom_pop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String platform = (String) v.getTag();
                    if ("facebook".equalsIgnoreCase(platform)) {
                        try {
                            ReportManager.reportMData("sdk_fbsharelink", null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        activity.startActivity(new Intent(localizedContext, SdkShareActivity.class).putExtra("link", shareUrl));
                    } else if ("twitter".equalsIgnoreCase(platform)) {
                        shareByTwitter(activity, text, imgPath, shareUrl);
                    } else if ("vk".equalsIgnoreCase(platform)) {
                        shareByVK(activity, text, imgPath, shareUrl);
                    }
                    popupWindow.dismiss();
                }
            });
            ImageView iv_bottom_item_image = (ImageView) item_bottom_pop.findViewById(R.id.sdk_ogmenu_bottom_item_image);
            TextView tv_bottom_item_text = (TextView) item_bottom_pop.findViewById(R.id.sdk_ogmenu_bottom_item_text);
            //资源名由平台名拼接而成
            iv_bottom_item_image.setImageResource(SdkUtils.getResourceId("drawable", "sdk_common_share_" + key));
            tv_bottom_item_text.setText(SdkUtils.getResourceId("string", "sdk_share_" + key));
            ll_bottom_pop.addView(item_bottom_pop);
        }

        // The popup fills the screen, so its translucent background covers everything and the item
        // list sits at the bottom of the full-screen view.
        popupWindow.setContentView(bottom_pop_view);
        popupWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.FILL_PARENT);
        // 设置弹出窗体可点击
        popupWindow.setFocusable(true);
        // 设置弹出窗体的动画效果
        popupWindow.setAnimationStyle(R.style.BottomPopWindowAnimation);
        //实例化一个ColorDrawable颜色为半透明
        ColorDrawable cd = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        popupWindow.setBackgroundDrawable(cd);
        // Returns true for every touch, so the full-screen view consumes all events. Only a finger
        // lifted above the top of the item list closes the popup.
        bottom_pop_view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int bottom_layout_top = bottom_pop_view.findViewById(R.id.sdk_ogmenu_bottom_poplayout).getTop();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int eventY = (int) event.getY();
                    if (eventY < bottom_layout_top) {
                        popupWindow.dismiss();
                    }
                }
                return true;
            }
        });
        popupWindow.setClippingEnabled(false);//设置全屏popupWindow（包含小白条区域）

        //处理刘海屏，使内容不会被遮挡
        ViewGroup targetView = (ViewGroup) bottom_pop_view.findViewById(R.id.sdk_ogmenu_bottom_poplayout);
        // Padding for a display cutout. A left or right cutout adds its width to both side
        // paddings, and a bottom cutout adds its height to the bottom padding.
        NotchProperty notchProperty = NotchUtils.getNotchProperty(activity);
        if (notchProperty != null && notchProperty.isNotchEnable()) { //刘海活动
            if (notchProperty.getCutOutLocation() == NotchProperty.CutOutLocation.LEFT //刘海偏左
                    || notchProperty.getCutOutLocation() == NotchProperty.CutOutLocation.RIGHT) { //刘海偏右
                // With a notch width of 80, for example, both left and right padding become 80
                // while top and bottom are kept.
                bottom_pop_view.findViewById(R.id.sdk_ogmenu_bottom_poplayout).setPadding(notchProperty.getNotchWidth(),
                        targetView.getPaddingTop(), notchProperty.getNotchWidth(), targetView.getPaddingBottom());
            }
            if (notchProperty.getCutOutLocation() == NotchProperty.CutOutLocation.BOTTOM) {
                bottom_pop_view.findViewById(R.id.sdk_ogmenu_bottom_poplayout).setPadding(targetView.getPaddingLeft(), targetView.getPaddingTop(),
                        targetView.getPaddingRight(), targetView.getPaddingBottom() + notchProperty.getNotchHeight()); //刘海在底部，弹框下移到底部之上
            }
        }
        //获取屏幕方向
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT //竖屏
                || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) { //传感器竖屏
            //获取当前display
            Display display = activity.getWindowManager().getDefaultDisplay();
            // The navigation bar padding is added only for a portrait request with the display in
            // its natural rotation.
            if (display.getRotation() == Surface.ROTATION_0) {  //默认方向
                bottom_pop_view.findViewById(R.id.sdk_ogmenu_bottom_poplayout).setPadding(targetView.getPaddingLeft(), targetView.getPaddingTop(),
                        targetView.getPaddingRight(), targetView.getPaddingBottom() + SdkUtils.getNavigationBarHeight(localizedContext));
            }
        }
        // Anchored to the activity's content view, at the bottom and centered horizontally, with
        // no offset.
        popupWindow.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Deprecated
    public static void saveShowFlags(int flags, boolean isShow) {
        // Each bit is tested on its own: flags 0x11 saves both preferences, 0x10 saves only
        // isShowVK, and any other bits are ignored.
        if ((flags & 0x10) == 0x10) {
            SdkUtils.savePreference("isShowVK", isShow);
        }
        if ((flags & 0x01) == 0x01) {
            SdkUtils.savePreference("isShowLine", isShow);
        }
    }

    /**
     * Order: the configured countryCode, then the device locale (the first entry of LocaleList on
     * N and later), then defaultCountryCode, then "US". Every result is upper-cased, and unlike
     * getCountryCode it is not passed through CountryUtils.
     */
    public static String getCountryIsoCode() {
        String countryCode = AppConfig.getInstance().countryCode;
        if (!TextUtils.isEmpty(countryCode)) {
            return countryCode.toUpperCase();
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    countryCode = LocaleList.getDefault().get(0).getCountry();
                } else {
                    countryCode = Locale.getDefault().getCountry();
                }
                if (!TextUtils.isEmpty(countryCode)) {
                    return countryCode.toUpperCase();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = AppConfig.getInstance().defaultCountryCode;
            }
            if (!TextUtils.isEmpty(countryCode)) {
                return countryCode.toUpperCase();
            }
            return "US"; //默认us
        }
    }

    public static void notifyQuit(int code, String message) {
        // Without a registered platform interface, nothing is called and nothing is logged. The
        // log line is written without upload.
        if (SdkGlobals.platformInterface != null) {
            SdkGlobals.platformInterface.quitApplication(code, message);
            SdkUtils2.trackEventWithUpload(false, "SdkPlatformInterface.quitApplication",
                    null, "SDK已回调SdkPlatformInterface.quitApplication");
        }
    }

    /**
     * Shorthand for an INFO-level event that may be uploaded. The upload still happens only in
     * sandbox mode.
     */
    public static void trackEvent(String methodName, Map<String, Object> params, String message) {
        SdkUtils2.trackEventWithUpload(true, methodName, params, message);
    }

    public static void trackEventWithUpload(boolean uploadToServer, String methodName
            , Map<String, Object> params, String message) {
        writeEventLog(Log.INFO, uploadToServer, methodName, params, message);
    }

    /**
     * Builds both a JSON object and a "key=value;" text from params. For example {"a":1} with
     * message "ok" logs "method, ok\n参数：a=1;". Null keys and values become "", and with null
     * params the uploaded payload is "".
     */
    public static void writeEventLog(int logLevel, boolean uploadToServer, String methodName
            , Map<String, Object> params, String message) {
        JSONObject jsonObject = null;
        String args = "";
        if (params != null) {
            jsonObject = new JSONObject();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                try {
                    String key = param.getKey() == null ? "" : param.getKey().toString();
                    String value = param.getValue() == null ? "" : String.valueOf(param.getValue());
                    jsonObject.put(key, value);
                    args += key + "=" + value + ";";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String log = methodName + ", " + (TextUtils.isEmpty(message) ? "" : message)
                + (TextUtils.isEmpty(args) ? "" : "\n参数：" + args);
        // Sandbox mode changes the Logcat tag, so sandbox and live logs can be filtered apart.
        String tag = SdkUtils.isSandboxMode() ? "Sdk-SandBox" : "Sdk";
        // Any level other than ERROR or WARN, including DEBUG, is logged at INFO.
        if (logLevel == Log.ERROR) {
            Log.e(tag, log);
        } else if (logLevel == Log.WARN) {
            Log.w(tag, log);
        } else {
            Log.i(tag, log);
        }
        // Both conditions must hold: outside sandbox mode nothing is sent, even when
        // uploadToServer is true.
        if (uploadToServer && SdkUtils.isSandboxMode()) {
            AccountService.getInstance().reportInfo(methodName, jsonObject == null ? "" : jsonObject.toString());
        }
    }

    public static void notifyReloadGame() {
        // Only writes a log line describing the reloadGame callback and does not call the
        // interface itself, like the callback* methods below.
        Map<String, Object> params = new HashMap<>();
        params.put("登录UID", SdkGlobals.userInfo.uid);
        //日志中不输出token明文
        params.put("登录Token", SdkGlobals.userInfo.token == null ? null : "******");
        params.put("平台类型", SdkGlobals.userInfo.platform);
        SdkUtils2.trackEventWithUpload(false, "SdkPlatformInterface.reloadGame"
                , params, "SDK已回调SdkPlatformInterface.reloadGame");
    }

    public static void callbackPayment(String payChannel, int requestResult, String errorMsg) {
        // The callback* methods each turn their arguments into labelled log parameters and log
        // without upload.
        Map<String, Object> params = new HashMap<>();
        params.put("支付渠道", payChannel);
        params.put("支付结果", requestResult + "");
        params.put("错误消息", errorMsg);
        SdkUtils2.trackEventWithUpload(false, "SdkPlatformInterface.paymentCallback"
                , params, "SDK已回调SdkPlatformInterface.paymentCallback");
    }

    public static void callbackFbRequest(int requestAction, int requestResult, String errorMsg) {
        Map<String, Object> params = new HashMap<>();
        params.put("请求动作", requestAction + "");
        params.put("请求结果", requestResult + "");
        params.put("FB返回ID", errorMsg);
        SdkUtils2.trackEventWithUpload(false, "SdkPlatformInterface.fbRequestCallback"
                , params, "SDK已回调SdkPlatformInterface.fbRequestCallback");
    }

    public static void callbackFbShare(int shareType, int shareResult, String errorMsg) {
        Map<String, Object> params = new HashMap<>();
        // Only shareType 1 is labelled as a picture share. Every other value is logged as "Link".
        params.put("分享类型", shareType == 1 ? "图片" : "Link");
        params.put("请求结果", shareResult + "");
        params.put("FB返回ID", errorMsg);
        SdkUtils2.trackEventWithUpload(false, "SdkPlatformInterface.fbShareCallback"
                , params, "SDK已回调SdkPlatformInterface.fbShareCallback");
    }

    public static void callbackFbFriends(int friendsType, int requestResult, FBPageInfo pageInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("好友类型", friendsType + "");
        params.put("请求结果", requestResult + "");
        // Logs the number of entries in pageInfo.data, or "0" when pageInfo, its list or the list
        // contents are missing. For example, 3 friends gives "共查询到3个好友".
        params.put("好友数据", "共查询到" + ((pageInfo != null && pageInfo.data != null && !pageInfo.data.isEmpty())
                ? pageInfo.data.size() : "0") + "个好友");
        SdkUtils2.trackEventWithUpload(false, "SdkPlatformInterface.fbFriendsListCallback"
                , params, "SDK已回调SdkPlatformInterface.fbFriendsListCallback");

    }

    public static void callbackExtendValue(String paymentThirdName, String gradeTypeName,
                                           String goodsTypeName) {
        Map<String, Object> params = new HashMap<>();
        params.put("支付渠道", paymentThirdName);
        // String concatenation turns a null grade name into the text "null".
        params.put("商品档位", gradeTypeName + "");
        // Empty or null gives the normal-goods label, "prop" in any case gives the prop label, and
        // any other value gives the monthly/weekly card label.
        params.put("商品类型", TextUtils.isEmpty(goodsTypeName) ? "普通商品"
                : goodsTypeName.equalsIgnoreCase("prop") ? "道具" : "月卡或周卡");
        SdkUtils2.trackEventWithUpload(false, "SdkPlatformInterface.getExtendValue"
                , params, "SDK已回调SdkPlatformInterface.getExtendValue");
    }

    public static void callbackConnect(String platform, int code, String entrance, String msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("关联平台类型", platform);
        params.put("结果码", code + "");
        params.put("绑定入口", entrance);
        params.put("描述", msg);
        SdkUtils2.trackEventWithUpload(false, "SdkPlatformInterface.connectCallbak"
                , params, "SDK已回调SdkPlatformInterface.connectCallbak");
    }

    public static void onLevelUp(int old, int current, int vip) {
        // The cached level and VIP level are updated before reporting, so later reads of
        // SdkGlobals.userInfo see the new values. A null userInfo only skips this update.
        if (SdkGlobals.userInfo != null) {
            SdkGlobals.userInfo.level = current;
            SdkGlobals.userInfo.vipLevel = vip;
        }
        Map<String, Object> values = new HashMap<>();
        values.put("vip_level", vip);
        values.put("level", current);
        values.put("old_level", old);
        SdkUtils.logEvent("levelup", values, null, SdkPlatformConstant.REPORT_TYPE_MDATA);
        // A fresh LevelTracker is created on each call and handed the new role and VIP levels.
        new LevelTracker().updateLevel(current, vip);
    }

    public static void onVipLevelUp(int old, int vip, int roleLvl) {
        // Same flow as onLevelUp, except the event is "vip_levelup" and the previous value
        // reported is the old VIP level.
        if (SdkGlobals.userInfo != null) {
            SdkGlobals.userInfo.level = roleLvl;
            SdkGlobals.userInfo.vipLevel = vip;
        }
        Map<String, Object> values = new HashMap<>();
        values.put("vip_level", vip);
        values.put("level", roleLvl);
        values.put("old_vip_level", old);
        SdkUtils.logEvent("vip_levelup", values, null, SdkPlatformConstant.REPORT_TYPE_MDATA);
        new LevelTracker().updateLevel(roleLvl, vip);
    }

    public static void setRoleInfo(RoleInfo roleInfo) {
        Map<String, Object> datas = new HashMap<>();
        // The event is logged with upload before the role is saved through SdkUtils.saveRoleInfo.
        // roleName is logged under the key "username".
        datas.put("serverId", roleInfo.serverId);
        datas.put("serverName", roleInfo.serverName);
        datas.put("serverType", roleInfo.serverType);
        datas.put("username", roleInfo.roleName);
        datas.put("roleId", roleInfo.roleId);
        datas.put("level", roleInfo.level);
        datas.put("vipLevel", roleInfo.vipLevel);
        SdkUtils2.trackEvent("SdkPlatform.setUserInfo", datas, "API调用成功");

        SdkUtils.saveRoleInfo(roleInfo.serverId, roleInfo.serverName, roleInfo.serverType
                , roleInfo.roleName, roleInfo.roleId, roleInfo.level, roleInfo.vipLevel);
    }

    //refreshType为1时立即刷新player_token，否则仅在临近过期时刷新
    public static void refresh(int refreshType) {
        if (refreshType == 1) {
            AccountService.getInstance().refreshPlayerToken(null);
        } else {
            // Without a user or token nothing happens in this branch.
            if (SdkGlobals.userInfo != null && !TextUtils.isEmpty(SdkGlobals.userInfo.token)) {
                String playerToken = SdkGlobals.userInfo.token;
                JWT jwt = new JWT(playerToken);
                // A token without an expiry claim is never refreshed here. Otherwise a refresh
                // runs once expiry falls before now plus TimeTasks.SOURCE_TIME_DELAY.
                if (jwt.getExpiresAt() != null) {
                    Date between_date_now = new Date();
                    Date threshold = new Date(between_date_now.getTime() + TimeTasks.SOURCE_TIME_DELAY);
                    if (jwt.getExpiresAt().before(threshold)) {
                        SdkUtils.printInfo("SDKUtils", "player_token：距离过期时间小于10分钟");
                        AccountService.getInstance().refreshPlayerToken(null);
                    }
                }
            }
        }
    }

    public static ChannelInfo getChannelInfo() {
        // device_id is always filled. The Adjust fields are set only when Adjust has an
        // attribution and otherwise keep the ChannelInfo defaults.
        ChannelInfo info = new ChannelInfo();
        info.device_id = SdkUtils.getDeviceId();
        AdjustAttribution adjustAttr = Adjust.getAttribution();
        if (adjustAttr != null) {
            info.adjust_network = adjustAttr.network;
            info.adjust_adgroup = adjustAttr.adgroup;
            info.adjust_campaign = adjustAttr.campaign;
            info.adjust_creative = adjustAttr.creative;
        }
        return info;
    }

    public static void showPlug(Activity activity, boolean isPortrait) {
        // Plug entry points share one guard order: library present, then config loaded and Plug
        // allowed. Only then does initPlug run, before each Plug call.
        if (!SdkUtils2.isPlugAvailable()) {
            SdkUtils.logError("SDKUtils", "未接入Plug SDK, 无法打开论坛");
            return;
        }
        if (SdkGlobals.configInfo == null || !SdkGlobals.configInfo.getPlug_allowed()) {
            SdkUtils.logError("SDKUtils", "Plug不能使用, 请联系运营人员打开该功能后，并重启游戏");
            return;
        }
        SdkUtils2.initPlug(activity, isPortrait);
        SdkPlugUtils.startHome(activity, isPortrait);
    }

    private static void initPlug(Activity activity, boolean isPortrait) {
        String clientId = "";
        String secret = "";
        String cafeId = "";
        //任一配置读取失败即停止读取后续配置
        try {
            clientId = activity.getString(SdkUtils.getResourceId("string", "plug_client_id"));
            secret = activity.getString(SdkUtils.getResourceId("string", "plug_client_secret"));
            cafeId = activity.getString(SdkUtils.getResourceId("string", "plug_cafe_id"));
        } catch (Exception e) {
            e.printStackTrace();
            cafeId = "";
        }
        if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(secret) && !TextUtils.isEmpty(cafeId)) {
            // plug_cafe_id must hold a decimal integer, because Integer.valueOf runs outside the
            // try. Init happens only when all three values are non-empty.
            SdkPlugUtils.init(activity, clientId, secret, Integer.valueOf(cafeId), isPortrait);
        }
    }

    public static void showPlugWidget(Activity activity, boolean isHorizontal, int topOffset) {
        if (!SdkUtils2.isPlugAvailable()) {
            SdkUtils.logError("SDKUtils", "未接入Plug SDK, 无法打开Plug Widget");
            return;
        }
        if (SdkGlobals.configInfo == null || !SdkGlobals.configInfo.getPlug_allowed()) {
            SdkUtils.logError("SDKUtils", "Plug Widget不能使用, 请联系运营人员打开该功能后，并重启游戏");
            return;
        }
        // The widget is started before its start position is set.
        SdkUtils2.initPlug(activity, true);
        SdkPlugUtils.startWidget(activity);
        SdkPlugUtils.setWidgetStartPosition(activity, isHorizontal, topOffset);
    }

    public static void closePlugWidget(Activity activity) {
        if (!SdkUtils2.isPlugAvailable()) {
            SdkUtils.logError("SDKUtils", "未接入Plug SDK, 无法打开Plug Widget");
            return;
        }
        if (SdkGlobals.configInfo == null || !SdkGlobals.configInfo.getPlug_allowed()) {
            SdkUtils.logError("SDKUtils", "Plug Widget不能使用, 请联系运营人员打开该功能后，并重启游戏");
            return;
        }
        // Each remaining Plug call repeats the same guard and calls initPlug again before acting.
        SdkUtils2.initPlug(activity, false);
        SdkPlugUtils.stopWidget(activity);
    }

    public static void startRecord(Activity activity) {
        if (!SdkUtils2.isPlugAvailable()) {
            SdkUtils.logError("SDKUtils", "未接入Plug SDK, 无法使用该功能");
            return;
        }
        if (SdkGlobals.configInfo == null || !SdkGlobals.configInfo.getPlug_allowed()) {
            SdkUtils.logError("SDKUtils", "Plug Widget不能使用, 请联系运营人员打开该功能后，并重启游戏");
            return;
        }
        SdkUtils2.initPlug(activity, false);
        SdkPlugUtils.startRecord(activity);
    }

    public static void stopRecord(Activity activity) {
        if (!SdkUtils2.isPlugAvailable()) {
            SdkUtils.logError("SDKUtils", "未接入Plug SDK, 无法使用该功能");
            return;
        }
        if (SdkGlobals.configInfo == null || !SdkGlobals.configInfo.getPlug_allowed()) {
            SdkUtils.logError("SDKUtils", "Plug Widget不能使用, 请联系运营人员打开该功能后，并重启游戏");
            return;
        }
        SdkUtils2.initPlug(activity, false);
        SdkPlugUtils.stopRecord();
    }

    public static void startWrite(Activity activity, int style, String preStr) {
        if (!SdkUtils2.isPlugAvailable()) {
            SdkUtils.logError("SDKUtils", "未接入Plug SDK, 无法使用该功能");
            return;
        }
        if (SdkGlobals.configInfo == null || !SdkGlobals.configInfo.getPlug_allowed()) {
            SdkUtils.logError("SDKUtils", "Plug Widget不能使用, 请联系运营人员打开该功能后，并重启游戏");
            return;
        }
        SdkUtils2.initPlug(activity, false);
        SdkPlugUtils.startWrite(activity, style, preStr);
    }

    public static void loginPCByQRCode(Activity activity) {
        // Needs both the QR library and a logged-in user, meaning a non-null SdkGlobals.userInfo,
        // before the QR activity is opened.
        if (!SdkUtils2.isQRSdkAvailable()) {
            SdkUtils.logError("Sdk", "无法使用该功能, 请先接入QR库");
            return;
        }
        if (SdkGlobals.userInfo == null) {
            SdkUtils.logError("Sdk", "无法使用该功能, 请先登录");
            return;
        }
        activity.startActivity(new Intent().setClass(activity, SdkQRUtilActivity.class));
    }

    public static void initQRCodeScan(String gameAppId) {
        // Only stores the game app id in SdkGlobals and starts nothing.
        SdkGlobals.gameAppId = gameAppId;
    }


}
