/*
 * Shows the account center screen: a user ID row, a function list and an "other" list built from
 * PersonCenterItem records, plus an optional security code that refreshes on a 30-second cycle.
 * The screen and both lists are rebuilt on every resume, and a reply status request may then turn
 * on the red dot of entry 6. Clicks on entries go through handleItemClick, which debounces them,
 * checks the user and sandbox state, opens the matching screen and reports an event. The security
 * code loop runs on SecurityCodeHandler messages 20 and 21, which read and write this activity's
 * countdown and progress bar. Results from the personal info screen (request 65533) and the login
 * screen (request 65535) can close this screen or switch the account.
 */
package com.games.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.SdkPlatform;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.notchfit.NotchFit;
import com.games.sdk.base.notchfit.args.NotchScreenType;
import com.games.sdk.base.report.ReportManager;
import com.games.sdk.base.utils.DensityUtils;
import com.games.sdk.base.utils.KtplayManager;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;
import com.games.sdk.base.utils.SecurityCodeGenerator;
import com.games.sdk.base.view.SdkProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SdkPersonCenterActivity extends SdkBaseActivity {

    private TextView uidText;
    private LinearLayout personalInfoLayout; // 个人资料

    private SecurityCodeHandler securityCodeHandler;

    private SdkProgressBar securityCodeProgressBar;

    /**
     * Seconds left before the next security code refresh. It starts at 0 so the first tick
     * refreshes the code at once; it is then reset to 30 and lowered by 0.2 on each 200 ms tick.
     */
    private float securityCodeCountdown = 0;

    /**
     * Set to the inflated row of item id 8 each time populateItemList builds one.
     */
    View epinItemView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        setContentView(R.layout.sdk_pcenter);

        // 安全码
        initSecurityCode();
        // The loop was started above before this field is set. That works because sendEmptyMessage
        // only queues message 20 on this thread's looper, so it is handled after onCreate returns.
        securityCodeProgressBar = (SdkProgressBar) findViewById(R.id.sdk_pcenter_security_code_progressbar);

        // The QR scan icon is shown only when the config allows QR login, and 0 is passed in its
        // place otherwise; its listener starts QR login for the PC.
        initializeToolbar(
                R.drawable.sdk_common_head_sysback,
                SdkGlobals.configInfo != null && SdkGlobals.configInfo.getQr_code_allowed() ? R.drawable.sdk_pcenter_item_qr : 0,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 扫码登录
                        SdkPlatform.loginPCByQRCode(SdkPersonCenterActivity.this);
                    }
                });
        setTitle(getString(R.string.sdk_pcenter_notice_2));
        setWaitScreen(false);

        final View sv = findViewById(R.id.sdk_pcenter_scrollview);
        NotchFit.fitView(this, sv, null, NotchScreenType.FULL_SCREEN, null);
    }

    /**
     * 初始化安全码
     */
    private void initSecurityCode() {
        // Without config, or with security codes turned off, no handler is created, the code
        // layout keeps its inflated visibility and onDestroy has nothing to remove.
        if (SdkGlobals.configInfo == null) {
            return;
        }
        if (!SdkGlobals.configInfo.getSecurity_code_allowed()) {
            return;
        }

        // The handler holds only a weak reference to this activity; message 20 starts the tick
        // loop.
        securityCodeHandler = new SecurityCodeHandler(SdkPersonCenterActivity.this);
        securityCodeHandler.sendEmptyMessage(20);

        View securityCodeLayout = findViewById(R.id.sdk_pcenter_security_code_layout);
        securityCodeLayout.setVisibility(View.VISIBLE);

    }

    /**
     * 初始化个人信息
     */
    private void initPersonalInfo() {
        // Runs from onResume, so the views are looked up and the listener is set again on each
        // resume; the ID text is only written when a user is present.
        uidText = (TextView) findViewById(R.id.sdk_pcenter_uid);
        personalInfoLayout = (LinearLayout) findViewById(R.id.sdk_pcenter_personalinfos);

        personalInfoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // In sandbox mode the personal info screen is blocked with a toast. Otherwise it
                // opens with request code 65533, and onActivityResult checks that result for a
                // bind-to-switch return.
                if (SdkUtils.isSandboxMode()) {
                    SdkUtils.showToast(SdkPersonCenterActivity.this, "当前是沙箱模式，此功能沙箱环境暂不提供");
                    return;
                }
                Intent intent = new Intent(SdkPersonCenterActivity.this, SdkPersonalInfoActivity.class);
                startActivityForResult(intent, 65533);
            }
        });

        if (SdkGlobals.userInfo != null) {
            uidText.setText("ID:" + SdkGlobals.userInfo.uid);
        }

    }

    /**
     * 加载功能项
     */
    private void loadFunctionItems() {
        // Builds the function list in display order. Entries 1, 2, 3 and 7 each need a user plus
        // their own condition. Pay history (4) is added with no condition, so this list is never
        // empty and is always shown.
        List<PersonCenterItem> items = new ArrayList<PersonCenterItem>();
        if (SdkGlobals.userInfo != null) {

            PersonCenterItem apsItem = new PersonCenterItem();
            apsItem.id = 1;
            apsItem.iconName = "sdk_pcenter_item_1";
            apsItem.title = "sdk_pcenter_notice_11";
            apsItem.noticeKey = "";
            items.add(apsItem);
        }

        if (SdkGlobals.userInfo != null && SdkGlobals.configInfo != null && SdkGlobals.configInfo.getSwitching_onoff_control()) {
            PersonCenterItem changeItem = new PersonCenterItem();
            changeItem.id = 2;
            changeItem.iconName = "sdk_pcenter_item_2";
            changeItem.title = "sdk_head_title_changeuser";
            changeItem.noticeKey = "";
            items.add(changeItem);
        }

        // Entry 3 needs a platform exactly equal to passport, while entry 7 below compares
        // ignoring case and also needs the user info switch from config.
        if (SdkGlobals.userInfo != null && "passport".equals(SdkGlobals.userInfo.platform)) {

            PersonCenterItem item = new PersonCenterItem();
            item.id = 3;
            item.iconName = "sdk_pcenter_item_3";
            item.title = "sdk_pcenter_notice_3";
            item.noticeKey = "";
            items.add(item);
        }

        if (SdkGlobals.userInfo != null && SdkGlobals.configInfo != null && SdkGlobals.configInfo.getUserinfo_onoff_control() &&
                "passport".equalsIgnoreCase(SdkGlobals.userInfo.platform)) {
            PersonCenterItem surveyItem = new PersonCenterItem();
            surveyItem.id = 7;
            surveyItem.iconName = "sdk_pcenter_item_7";
            surveyItem.title = "sdk_pcenter_notice_7";
            surveyItem.noticeKey = "";
            items.add(surveyItem);
        }

        PersonCenterItem payHisItem = new PersonCenterItem();
        payHisItem.id = 4;
        payHisItem.iconName = "sdk_pcenter_item_4";
        payHisItem.title = "sdk_pcenter_notice_4";
        payHisItem.noticeKey = "";
        items.add(payHisItem);

        populateItemList(items, "sdk_pcenter_fuc");
    }

    /**
     * 加载其他项
     */
    private void loadOtherItems() {
        // Both entries here need a user and a config switch; when neither applies the list is
        // empty and populateItemList hides its container.
        List<PersonCenterItem> otherItems = new ArrayList<PersonCenterItem>();
        if (SdkGlobals.userInfo != null && SdkGlobals.configInfo != null && SdkGlobals.configInfo.getCustom_onoff_control()) {
            PersonCenterItem customerItem = new PersonCenterItem();
            customerItem.id = 6;
            customerItem.iconName = "sdk_pcenter_item_6";
            customerItem.title = "sdk_pcenter_notice_6";
            customerItem.noticeKey = "";
            // Entry 6 starts without the red dot; TagUpdateCallback may show it once the reply
            // check returns.
            customerItem.showTag = false;
            otherItems.add(customerItem);
        }

        if (SdkGlobals.userInfo != null && SdkGlobals.configInfo != null && SdkGlobals.configInfo.getEpin_onoff_control()) {
            PersonCenterItem epinItem = new PersonCenterItem();
            epinItem.id = 8;
            epinItem.iconName = "sdk_pcenter_item_8";
            epinItem.title = "sdk_pcenter_notice_12";
            epinItem.noticeKey = "";
            otherItems.add(epinItem);
        }
        populateItemList(otherItems, "sdk_pcenter_fuc_other");
    }

    private void populateItemList(final List<PersonCenterItem> items, String id) {
        // The container is found by resource name, so id must match an id in the package's
        // resources.
        LinearLayout parentLayout = (LinearLayout) findViewById(SdkUtils.getResourceId(getPackageName(), "id", id));
        if (items != null && items.size() > 0) {
            // Old rows are removed first because onResume rebuilds the lists on every resume;
            // without this the entries would repeat each time.
            if (parentLayout.getChildCount() > 0) {
                parentLayout.removeAllViews();
            }
            parentLayout.setVisibility(View.VISIBLE);

            for (int i = 0; i < items.size(); i++) {
                // A single 1 dp divider is added above the first row only; it has no tag, so the
                // reply check skips it.
                if (i == 0) {
                    LinearLayout line = new LinearLayout(getApplicationContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtils.dp2px(1.0F, SdkUtils.getAppContext()));
                    line.setLayoutParams(params);
                    line.setBackgroundResource(R.color.sdk_color_list_divider_e0e0e0);
                    parentLayout.addView(line);
                }

                final PersonCenterItem item = items.get(i);

                View itemLayout = getLayoutInflater().inflate(R.layout.sdk_pcenter_fuc_item, null);

                TextView iconView = (TextView) itemLayout.findViewById(R.id.sdk_pcenter_fuc_item_img);
                TextView titleView = (TextView) itemLayout.findViewById(R.id.sdk_pcenter_fuc_item_title);
                TextView noticeView = (TextView) itemLayout.findViewById(R.id.sdk_pcenter_fuc_item_notice);
                TextView tagView = (TextView) itemLayout.findViewById(R.id.sdk_pcenter_fuc_item_tag);

                if (!TextUtils.isEmpty(item.iconName)) {
                    int iconResId = SdkUtils.getResourceId(getPackageName(), "drawable", item.iconName);
                    iconView.setBackgroundResource(iconResId);
                }
                // title and noticeKey are string resource names resolved at runtime; an empty
                // noticeKey gives a blank notice instead of a lookup.
                titleView.setText(getString(
                        SdkUtils.getResourceId(getPackageName(), "string", item.title)));
                if (!TextUtils.isEmpty(item.noticeKey)) {
                    noticeView.setText(getString(
                            SdkUtils.getResourceId(getPackageName(), "string", item.noticeKey)));
                } else {
                    noticeView.setText("");
                }

                // 显示小红点
                if (item.showTag) {
                    tagView.setVisibility(View.VISIBLE);
                } else {
                    tagView.setVisibility(View.GONE);
                }

                // The item id, boxed as an Integer, becomes the row's tag so TagUpdateCallback can
                // find row 6 with tag.equals(6); the click handler receives the same id.
                itemLayout.setTag(item.id);
                itemLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        handleItemClick(item.id);
                    }

                });

                parentLayout.addView(itemLayout);

                if (item.id == 8) {
                    epinItemView = itemLayout;
                }
            }
        } else {
            parentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The info row and both lists are rebuilt here so they follow the current user and config
        // each time the screen returns. After that, the reply status request is sent to update the
        // red dot.
        initPersonalInfo();
        loadFunctionItems();

        loadOtherItems();
        // 查询是否有客服新回复
        AccountService.getInstance().getNewReplyStatus(new TagUpdateCallback());
    }

    /**
     * Only success acts; auth failure, failure and exception leave the rows unchanged.
     */
    class TagUpdateCallback implements RequestCallback {

        @Override
        public void oAuthFail() {
        }

        @Override
        public void success(Object t, String message, String responseText) {
            // 收到新回复 标记小红点
            if (SdkGlobals.userInfo != null && SdkGlobals.userInfo.hasNewReply) {
                // Stops before touching any view when isPageClose reports true.
                if (isPageClose()) {
                    return;
                }
                LinearLayout parentLayout = (LinearLayout) findViewById(R.id.sdk_pcenter_fuc_other);
                int childCount = parentLayout.getChildCount();
                // Scans the other list for the row tagged 6 and shows its red dot. Rows with no
                // tag, such as the divider, or with another id are skipped, and the loop ends at
                // the first match.
                for (int i=0; i<childCount; i++) {
                    View child = parentLayout.getChildAt(i);
                    Object tag = child.getTag();
                    if (tag == null) {
                        continue;
                    }
                    if (!tag.equals(6)) {
                        continue;
                    }
                    TextView tagView = (TextView) child.findViewById(R.id.sdk_pcenter_fuc_item_tag);
                    if (SdkGlobals.userInfo.hasNewReply) {
                        tagView.setVisibility(View.VISIBLE);
                    } else {
                        tagView.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }

        @Override
        public void fail(String message, String responseText) {
        }

        @Override
        public void exception(Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the login screen opened for switching (65535) closes this screen; other
        // result codes keep it open.
        if (requestCode == 65535
                && resultCode == Activity.RESULT_OK) {
            finish();
            return;
        }

        // From the personal info screen (65533), only a from extra equal to bind-to-switch,
        // ignoring case, leads to the account switch steps.
        if (requestCode == 65533 && data != null) {
            if ("bind-to-switch".equalsIgnoreCase(data.getStringExtra("from"))) {

                handlerResultForActivity();
                return;
            }
        }
    }

    /**
     * When switching is allowed, it sets RESULT_OK for the caller, clears login state, asks the
     * game to reload with the current user, logs out and releases KTPlay if it is available, and
     * announces the switch. In every case the screen then finishes.
     */
    private void handlerResultForActivity() {

        if (!SdkUtils.isSwitchAccountDisabled()) {
            setResult(Activity.RESULT_OK);

            SdkUtils.clearLoginState();
            if (SdkGlobals.platformInterface != null) {
                SdkGlobals.platformInterface.reloadGame(SdkGlobals.userInfo);
                SdkUtils2.notifyReloadGame();
            }
            // 切换账号后注销并释放
            if (SdkUtils2.isKTPlayAvailable()) {
                KtplayManager.logout();
                KtplayManager.release();
            }
            SdkUtils.notifyAccountSwitched();
        }

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Drives the security code cycle on the activity's thread: message 20 is a 200 ms tick, and
     * message 21 refreshes the code and restarts the countdown.
     */
    public static class SecurityCodeHandler extends Handler {

        private WeakReference<SdkPersonCenterActivity> activityRef;

        public SecurityCodeHandler(SdkPersonCenterActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SdkPersonCenterActivity activity = this.activityRef.get();
            switch (msg.what) {

                case 20: {
                    // At 0 or below, message 21 is sent to refresh. Otherwise 0.2 s is taken off
                    // and the tick repeats after 200 ms, so one 30 s cycle takes 150 ticks.
                    if (activityRef.get().securityCodeCountdown <= 0) {
                        activityRef.get().securityCodeHandler.sendEmptyMessage(21);
                        return;
                    }
                    activityRef.get().securityCodeCountdown -= 0.2f;

                    // Progress is the elapsed share of 30 s as a percent, reversed for
                    // right-to-left layouts. Example: countdown 21 gives (30-21)*100/30 = 30, or
                    // 100-30 = 70 in RTL. The int cast drops fractions, so 29.8 gives 0.
                    if (SdkUtils.isRtl(activity)) {
                        activityRef.get().securityCodeProgressBar.setProgress((int) (100 - (30.0f - activityRef.get().securityCodeCountdown) * 100 / 30.0f));
                    } else {
                        activityRef.get().securityCodeProgressBar.setProgress((int) ((30.0f - activityRef.get().securityCodeCountdown) * 100 / 30.0f));
                    }
                    activityRef.get().securityCodeHandler.sendEmptyMessageDelayed(20, 200);

                    break;
                }
                case 21: {
                    // Refreshes the code, resets the countdown to 30 and sends 20 at once, so the
                    // bar restarts from 0 percent.
                    SdkPersonCenterActivity mActivity = activityRef.get();
                    mActivity.refreshSecurityCode();
                    activityRef.get().securityCodeCountdown = 30.0f;
                    activityRef.get().securityCodeHandler.sendEmptyMessage(20);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Generates the code from the user's uid and security key; with no user the text is set to an
     * empty string.
     */
    private void refreshSecurityCode() {
        String securityCode = "";
        if (SdkGlobals.userInfo != null) {
            SecurityCodeGenerator dec = new SecurityCodeGenerator();
            securityCode = dec.generate(SdkGlobals.userInfo.uid, SdkGlobals.userInfo.securityKey);
        }
        TextView codeTextView = (TextView) findViewById(R.id.sdk_pcenter_security_code);

        codeTextView.setText(securityCode);
    }

    @Override
    protected void onDestroy() {
        // 防止内存泄漏
        if (securityCodeHandler != null) {
            // Removing both message types ends the self-rescheduling loop, which would otherwise
            // keep posting ticks after the activity is gone.
            securityCodeHandler.removeMessages(20);
            securityCodeHandler.removeMessages(21);
        }

        super.onDestroy();
    }

    /**
     * Debounce state for handleItemClick: the time and entry id of the last handled click.
     */
    private long lastClickTime = 0;
    private int lastClickType = 0;

    /**
     * Handles a click on an entry by its id, the same value that is stored as the row's tag.
     */
    void handleItemClick(int type) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // 1秒内重复点击同一项不处理
        if (currentTime - lastClickTime < 1000) {
            if (lastClickType == type) {
                return;
            }
        }
        lastClickTime = currentTime;
        lastClickType = type;

        // With no user, a network error toast is shown and the screen closes, whichever entry was
        // clicked.
        if (SdkGlobals.userInfo == null) {
            SdkUtils.showToast(this, getString(R.string.sdk_common_net_exception));
            finish();
            return;
        }

        // “切换账号”不受沙箱状态影响
        if (type != 2) {
            // Every entry except switch account (2) is blocked in sandbox mode; entry 2 instead
            // picks the sandbox login screen below.
            if (SdkUtils.isSandboxMode()) {
                SdkUtils.showToast(SdkPersonCenterActivity.this, "当前是沙箱模式，此功能沙箱环境暂不提供");
                return;
            }
        }

        // Only entries 1 and 2 outside sandbox set an event name, so other entries report nothing.
        String eventName = "";
        switch (type) {
            // 账号安全
            case 1: {
                Intent intent = new Intent(SdkPersonCenterActivity.this, SdkPersonalInfoActivity.class);
                startActivityForResult(intent, 65533);
                eventName = "sdk_uc_regist";
                break;
            }

            // 切换账号
            case 2: {
                // In sandbox mode the sandbox login screen opens and the method returns before
                // reporting. Both paths use request 65535, so a successful switch closes this
                // screen.
                if (SdkUtils.isSandboxMode()) {
                    Intent intent = new Intent(getApplicationContext(),
                            SdkSandboxLoginActivity.class)
                            .putExtra("action_type_sandbox", "1")
                            .putExtra("from_type_sandbox", "person_center");

                    startActivityForResult(intent, 65535);
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), SdkLoginActivity.class)
                        .putExtra("uitype", "9");

                startActivityForResult(intent, 65535);
                eventName = "sdk_uc_change";
                break;
            }

            case 3: {
                startActivity(new Intent(getApplicationContext(),
                        SdkModifyActivity.class));
                break;
            }

            case 7: {
                Intent intent = new Intent(getApplicationContext(),
                        SdkWebActivity.class).putExtra("type", "1");
                startActivity(intent);
                // Opening entry 7 clears the new reply flag.
                if (SdkGlobals.userInfo != null && SdkGlobals.userInfo.hasNewReply) {
                    SdkGlobals.userInfo.hasNewReply = false;
                }
                break;
            }

            // 充值记录
            case 4: {
                startActivity(new Intent(getApplicationContext(),
                        SdkPayHistoryActivity.class));
                break;
            }

            // 客服中心
            case 6: {
                Intent intent = new Intent(getApplicationContext(),
                        SdkWebActivity.class).putExtra("type", "3");
                startActivity(intent);
                break;
            }

            case 8:
                // Entry 8 opens only when the user has non-empty epinInfo; otherwise a toast is
                // shown and nothing is reported.
                if (SdkGlobals.userInfo == null || TextUtils.isEmpty(SdkGlobals.userInfo.epinInfo)) {
                    SdkUtils.showToast(this,getString(R.string.sdk_pcenter_notice_14));
                    return;
                }
                startActivity(new Intent(getApplicationContext(),
                        SdkPayEpinActivity.class));
                break;

            default:
                break;
        }

        // Report failures are caught and printed so they cannot break click handling.
        try {
            // 事件上报
            if (!TextUtils.isEmpty(eventName)) {
                ReportManager.reportMData(eventName, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One entry row. id picks the click action and is the view tag; iconName, title and noticeKey
     * are resource names; showTag sets the red dot's first visibility.
     */
    class PersonCenterItem {
        int id;
        String iconName;
        String title;
        String noticeKey;
        boolean showTag;// 是否显示tag标签
    }

}
