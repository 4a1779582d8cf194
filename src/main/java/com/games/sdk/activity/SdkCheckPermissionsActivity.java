/*
 * Makes sure a set of runtime permissions passed in the intent is granted, and returns RESULT_OK,
 * RESULT_CANCELED or 1 to the caller. onCreate maps each permission to its notice text. onResume
 * builds a context in the requested language and, while needRequest is true, requests the
 * permissions still denied. onRequestPermissionsResult looks only at the first denial. If the
 * system would still show a rationale, it cancels; otherwise it shows a dialog that sends the user
 * to the app's settings page. With type "init", needRequest stays true after the settings button,
 * so the next onResume checks again.
 */
package com.games.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.base.notchfit.NotchFit;
import com.games.sdk.base.notchfit.args.NotchProperty;
import com.games.sdk.base.notchfit.args.NotchScreenType;
import com.games.sdk.base.notchfit.callback.OnNotchReadyListener;
import com.games.sdk.base.utils.AppConfig;
import com.games.sdk.base.utils.ContextUtils;
import com.games.sdk.base.utils.SdkGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 检查必备权限activity
 */
public class SdkCheckPermissionsActivity extends AppCompatActivity {

    public static final String TAG = "SdkCheckPermissionsActivity";
    /**
     * Maps each permission to the text shown in the settings dialog when it is permanently denied.
     * Being a HashMap, it does not keep the intent's order.
     */
    HashMap<String,String> permissionMap;
    String type;
    // 多语言设置
    String language;
    /**
     * Lets onResume request permissions. It is cleared once a denial has been handled, so the
     * onResume that follows the system permission dialog does not ask again.
     */
    private boolean needRequest = true;
    /**
     * Localized context built in onResume and used for the dialog's strings. Permission requests
     * start from onResume, so it is set before the dialog can appear.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchFit.fitView(this, null, null, NotchScreenType.FULL_SCREEN, new OnNotchReadyListener() {
            @Override
            public void onNotchReady(NotchProperty notchProperty) {
                // 非Notch屏时才设置屏幕方向
                if (!notchProperty.isNotchEnable()) {
                    try {
                        setRequestedOrientation(SdkGlobals.requestedOrientation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        String[] permissions = getIntent().getStringArrayExtra("permissions");
        String[] notices = getIntent().getStringArrayExtra("notice");
        type = getIntent().getStringExtra("type");
        language = getIntent().getStringExtra("language");
        // Below Android M permissions are granted at install time, so the caller gets RESULT_OK at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (permissions != null && permissions.length > 0) {
            int count = permissions.length;
            permissionMap = new HashMap<>();
            for (int i = 0; i < count; i++) {
                // A missing or short notices array gives an empty tip. For example, permissions
                // [A, B] with notices [x] map A to x and B to "".
                permissionMap.put(permissions[i],notices == null || i>=notices.length?"":notices[i]);
            }
        } else {
            setResult(RESULT_OK);
            finish();
            return;
        }

    }

    private void requestPermissions(HashMap<String,String> permissionMap) {

        List<String> deniedPermissions = findDeniedPermissions(permissionMap);

        if (deniedPermissions!=null&&deniedPermissions.size()>0) {
            // Request code 0 is the one onRequestPermissionsResult accepts. With nothing denied,
            // the caller gets RESULT_OK without a system dialog.
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 0);
        }else{
            setResult(RESULT_OK);
            finish();
        }
    }

    private List<String> findDeniedPermissions(HashMap<String,String> permissionMap) {
        List<String> permissions = new ArrayList<String>();
        if (permissionMap != null&& !permissionMap.isEmpty()) {//添加判断，如果没有权限需要检查则跳过
            Set<String> key=permissionMap.keySet();
            for (String value : key) {
                if (ContextCompat.checkSelfPermission(this, value)!= PackageManager.PERMISSION_GRANTED) {
                    permissions.add(value);
                }
            }
        }
        return permissions;
    }

    /**
     * Returns the first permission whose grant result is not PERMISSION_GRANTED, in the order the
     * system reported them. Returns "" when all are granted or the arrays are empty.
     */
    private String firstDeniedPermission(String[] permissions, int[] grantResults) {
        String permission="";
        for (int i = 0; i < grantResults.length; i++) {
            int gr = grantResults[i];
            Log.d(TAG, "=========" + permissions[i] + ":" + gr);
            if (gr!= PackageManager.PERMISSION_GRANTED) {


                permission=permissions[i];
                break;
            }
        }
        return permission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode==0) {
            String permission = firstDeniedPermission(permissions, grantResults);

            if (!TextUtils.isEmpty(permission)) {
                // After a denial, a rationale flag of true means the user can still be asked, so
                // the activity cancels. False means the permission is blocked from further
                // prompts, so only the settings page can grant it.
                boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if (showRational) {
                    needRequest = false;
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    //不再提示
                    Log.d(TAG,"=========不再提示的权限："+permission);
                    String permissionTips=permissionMap.get(permission);
                    showSettingsDialog(permissionTips);
                    needRequest = false;
                }
            } else {
                // An empty grantResults array means the request was interrupted, so it counts as
                // canceled.
                setResult(grantResults.length > 0 ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        }
    }

    private void showSettingsDialog(String permissionTips) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before setContentView so its window exists when the custom layout
        // replaces the content.
        dialog.show();
        dialog.setContentView(R.layout.sdk_common_dialog_notitle);
        // The dialog can be closed only through its two buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView title = (TextView) dialog.findViewById(R.id.sdk_common_dialog_title);
        title.setText(context.getString(R.string.sdk_login_accredit_title));
        //内容文本
        TextView content=(TextView) dialog.findViewById(R.id.sdk_common_dialog_notitle_content);
        content.setText(permissionTips);

        TextView sure = (TextView) dialog
                .findViewById(R.id.sdk_common_dialog_notitle_sure);
        sure.setText(context.getResources().getString(R.string.sdk_permissions_setting));
        sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package:" URI with this app's package name opens this app's own details page
                // in system settings.
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
                // For "init" the activity stays open, and the onResume after the user returns from
                // settings checks the permissions again. Other types finish at once with result
                // code 1.
                if ("init".equals(type))
                    needRequest = true;
                else {
                    needRequest = false;
                    setResult(1);
                    finish();
                }
            }
        });
        TextView cancle = (TextView) dialog
                .findViewById(R.id.sdk_common_dialog_notitle_cancle);
        cancle.setText(context.getResources().getString(
                R.string.sdk_common_btn_cancle));
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                needRequest = false;
                setResult(RESULT_CANCELED);
                dialog.dismiss();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String languageStr = "";
        // The language extra is an enum name turned into a language code. If it is missing or
        // invalid, the code falls back to AppConfig's language, and with no language at all the
        // activity itself is used as the context.
        if (!TextUtils.isEmpty(language)) {
            try {
                SdkPlatformConstant.Language lanEnmu = SdkPlatformConstant.Language.valueOf(language);
                languageStr = AppConfig.getInstance().getLanguageCode(lanEnmu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(languageStr))
            languageStr = AppConfig.getInstance().language;
        if (!TextUtils.isEmpty(languageStr))
            context = ContextUtils.createContext(getBaseContext(), languageStr);
        else
            context = this;
        if (needRequest)
            requestPermissions(permissionMap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the permission map when the activity is destroyed; later accesses see null.
        if (permissionMap!=null){
            permissionMap.clear();
            permissionMap=null;
        }
    }
}
