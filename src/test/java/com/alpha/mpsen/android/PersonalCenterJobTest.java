/*
 * Starts a GameSession, logs in, and then drives the SDK's personal center and related screens
 * through the AndroidHost. Each check looks at the top activity, view text, toasts, Unity messages
 * or the StandInServer's logs. startLoggedIn turns SAND_BOX off before the session starts. stop
 * sets SAND_BOX back to true and resets the static login, Twitter and QR scan outcomes, because
 * those fields carry over between tests in the same JVM. assertOpens clicks a row, checks the
 * screen and presses back, so several rows can be checked one after another from the center. text,
 * webView and find locate views by resource name or by type.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.games.qr.SdkQRScanActivity;
import com.games.sdk.activity.SdkCheckPermissionsActivity;
import com.games.sdk.activity.SdkLoginActivity;
import com.games.sdk.activity.SdkModifyActivity;
import com.games.sdk.activity.SdkPayEpinActivity;
import com.games.sdk.activity.SdkPayHistoryActivity;
import com.games.sdk.activity.SdkPersonCenterActivity;
import com.games.sdk.activity.SdkPersonalInfoActivity;
import com.games.sdk.activity.SdkQRUtilActivity;
import com.games.sdk.activity.SdkWebActivity;
import com.games.sdk.base.utils.SdkGlobals;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.host.AndroidHost;
import standin.server.StandInServer;

/**
 * From the game's start and a device login: the personal center (UID, a security code
 * that changes with the 30 s window, each row's screen, switching account), the QR login with the
 * camera permission granted or refused, customer service and feedback pages, and the floating menu.
 * The security code generator runs on the device's (Robolectric's) clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.games.sdk.base.utils.SecurityCodeGenerator")
public class PersonalCenterJobTest {
    private StandInServer server;
    private AndroidHost host;
    private GameSession game;

    @Before
    public void startLoggedIn() throws Exception {
        // Set before GameSession.start so the launch and login already see it; stop restores it.
        BuildConfig.SAND_BOX = false;
        game = GameSession.start();
        server = game.server;
        host = game.host;
        game.login();
    }

    @After
    public void stop() {
        LoginManager.outcome = LoginManager.Outcome.CANCEL;
        TwitterAuthClient.outcome = TwitterAuthClient.Outcome.CANCEL;
        // Clearing the scan result keeps a later test from reusing this test's scanned code.
        SdkQRScanActivity.scanResult = null;
        BuildConfig.SAND_BOX = true;
        server.stop();
    }

    @Test
    public void personalCenterShowsTheUserAndACodeOfThe30sWindowAndOpensEachRow() throws Exception {
        host.run("showPersonalCenter");
        host.pump(500);
        Activity center = host.top();
        assertTrue(center instanceof SdkPersonCenterActivity);
        // The UID row is the logged-in user's uid with an "ID:" prefix.
        assertEquals("ID:" + SdkGlobals.userInfo.uid, text(center, "sdk_pcenter_uid"));
        String code = text(center, "sdk_pcenter_security_code");
        // The code is exactly six digits; the code itself is passed as the failure message.
        assertTrue(code, code.matches("\\d{6}"));
        // Advancing the main looper by 30 s moves into the next window; because of the @Config
        // instrumentation the generator reads this clock, so the displayed code must have changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotEquals(code, text(center, "sdk_pcenter_security_code"));

        // Each assertOpens call returns to the center, so the rows are checked in sequence without
        // reopening it.
        assertOpens("Account security", SdkPersonalInfoActivity.class);
        assertOpens("Payment history", SdkPayHistoryActivity.class);
        assertOpens("Customer service", SdkWebActivity.class);
        assertOpens("Switch account", SdkLoginActivity.class);
    }

    @Test
    public void switchingAccountInThePersonalCenterRelaunchesTheGame() throws Exception {
        host.run("showPersonalCenter");
        host.pump(500);
        // The row label is quoted because it contains a space.
        host.run(":click \"Switch account\"");
        host.pump(500);
        host.run(":type sdk_login_username bob@example.com");
        host.run(":type sdk_login_password secret77");
        // Submits the typed credentials and waits longer, since the login goes through the server.
        host.run(":click sdk_login_register");
        host.pump(1000);
        // unity() returns null when no ReLaunch was sent, so an empty string proves Unity got a
        // ReLaunch with an empty payload after the account switch.
        assertEquals("", unity("ReLaunch"));
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("passport", SdkGlobals.userInfo.platform);

        host.run("showPersonalCenter");
        host.pump(500);
        // These two rows are checked only after the passport login.
        assertOpens("Change password", SdkModifyActivity.class);
        assertOpens("Survey", SdkWebActivity.class);
    }

    @Test
    public void theLoginScreenSignsInWithFacebookAsTheBoundAccountThenWithTwitter() throws Exception {
        LoginManager.outcome = LoginManager.Outcome.SUCCESS;
        LoginManager.account = new String[]{"fb-4711", "Ann Example", "fb-token-4711"};
        // Binds the Facebook account to the logged-in user first, so the uid read next is the
        // bound one that the later Facebook sign-in must return to.
        host.run("ConnectAccount facebook");
        host.pump(800);
        String bound = SdkGlobals.userInfo.uid;
        signInFromTheLoginScreen("sdk_login_facebook");
        assertEquals(bound, SdkGlobals.userInfo.uid);

        TwitterAuthClient.outcome = TwitterAuthClient.Outcome.SUCCESS;
        TwitterAuthClient.account = new String[]{"7700", "tom_tw", "tw-token-77", "tw-secret-77"};
        signInFromTheLoginScreen("sdk_login_twitter");
        assertEquals("twitter", SdkGlobals.userInfo.platform);
        assertEquals(List.of(""), game.unityMessages("ReLaunch"));  // the bound account logged in again; Twitter switched
    }

    /**
     * Reaches the login screen through the center's "Switch account" row, signs in with the given
     * provider button, and requires the success toast and a return to MainActivity.
     */
    private void signInFromTheLoginScreen(String button) throws Exception {
        host.run("showPersonalCenter");
        host.pump(500);
        host.run(":click \"Switch account\"");
        host.pump(500);
        host.run(":click " + button);
        host.pump(1000);
        assertEquals("Login succeeded", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void ePinRowShowsTheAccountsInformationAndWithoutItTheNotice() throws Exception {
        host.run("showPersonalCenter");
        host.pump(500);
        host.run(":click e-PIN");
        host.pump(500);
        assertTrue(host.top() instanceof SdkPayEpinActivity);
        String info = text(host.top(), "sdk_pay_epin_info");
        // The e-PIN information contains the current user's uid.
        assertTrue(info, info.contains(SdkGlobals.userInfo.uid));
        host.run(":back");
        host.pump(500);
        // Emptying epinInfo on the shared user info sends the next click down the no-information
        // branch: the center stays on top and only a toast appears.
        SdkGlobals.userInfo.epinInfo = "";
        host.run(":click e-PIN");
        host.pump(500);
        assertTrue(host.top() instanceof SdkPersonCenterActivity);
        assertEquals("No e-PIN information", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrLoginUploadsTheScannedCodeAndARefusedCameraStopsIt() throws Exception {
        // The app id given here, pc-app-7, and the scan result set next both show up in the
        // uploaded line checked at the end.
        com.games.sdk.SdkPlatform.initQRCodeScan("pc-app-7");
        SdkQRScanActivity.scanResult = "pc-login-31337";
        host.run("showPersonalCenter");
        host.pump(500);
        host.run(":click sdk_common_toolbar_right");
        host.pump(500);
        assertTrue(host.top() instanceof SdkQRUtilActivity);
        // Cancelling the QR notice returns straight to the center without asking for the camera.
        host.run(":click sdk_common_dialog_notitle_cancle");
        host.pump(500);
        assertTrue("refusing the notice stops", host.top() instanceof SdkPersonCenterActivity);

        host.run(":click sdk_common_toolbar_right");
        host.pump(500);
        // Confirming the notice leads to the permission request.
        host.run(":click sdk_common_dialog_notitle_sure");
        host.pump(500);
        assertTrue(host.top() instanceof SdkCheckPermissionsActivity);
        host.run(":deny");
        host.pump(500);
        // After the camera is refused, the notice dialog shows the QR permission text from the
        // SDK's resources.
        TextView notice = (TextView) host.find("sdk_common_dialog_notitle_content");
        assertEquals(host.top().getString(com.games.sdk.activity.R.string.sdk_qr_dialog_permissions_notice), String.valueOf(notice.getText()));
        host.run(":click sdk_common_dialog_notitle_cancle");
        host.pump(500);
        assertTrue(host.top() instanceof SdkPersonCenterActivity);
        // With the camera refused, nothing was uploaded.
        assertTrue(server.store().log("javasdk.qr").isEmpty());

        host.run(":click sdk_common_toolbar_right");
        host.pump(500);
        host.run(":click sdk_common_dialog_notitle_sure");
        host.pump(500);
        host.run(":grant");
        host.pump(500);
        // Confirms the scanned login; only this step uploads.
        host.run(":click sdk_common_dialog_notitle_sure");
        host.pump(800);
        List<String> uploads = server.store().log("javasdk.qr");
        // Exactly one upload, formatted as uid, scanned code and app id separated by spaces, for
        // example "<uid> pc-login-31337 pc-app-7".
        assertEquals(List.of(SdkGlobals.userInfo.uid + " pc-login-31337 pc-app-7"), uploads);
        assertTrue(host.top() instanceof SdkPersonCenterActivity);
    }

    @Test
    public void customerServiceAndFeedbackOpenTheirPagesOnTheServiceHost() throws Exception {
        host.run("contactCustomerService");
        host.pump(500);
        assertTrue(host.top() instanceof SdkWebActivity);
        String page = shadowOf(webView(host.top())).getLastLoadedUrl();
        // Customer service loads the service page with type=3 on the server's base URL.
        assertTrue(page, page.startsWith(server.baseUrl() + "/service?type=3&"));
        host.run(":back");
        host.pump(500);
        assertTrue(host.top() instanceof MainActivity);

        host.run("com.games.sdk.SdkPlatform.showFeedback");
        host.pump(500);
        assertTrue(host.top() instanceof SdkWebActivity);
        page = shadowOf(webView(host.top())).getLastLoadedUrl();
        // Feedback uses the same page with type=4.
        assertTrue(page, page.startsWith(server.baseUrl() + "/service?type=4&"));
        // The page is loaded with the user's token in a player-token header.
        assertEquals(SdkGlobals.userInfo.token,
                shadowOf(webView(host.top())).getLastAdditionalHttpHeaders().get("player-token"));
    }

    @Test
    public void ogMenuShowsTheFloatingMenuThatOpensThePersonalCenter() throws Exception {
        host.run("showOGMenu true");
        host.pump(300);
        // The floating menu is found by its tag in the decor view of the top activity.
        View menu = host.top().getWindow().getDecorView().findViewWithTag("sdk_og_menu");
        assertNotNull(menu);
        assertTrue(menu.isShown());
        menu.performClick();
        host.pump(500);
        assertTrue(host.top() instanceof SdkPersonCenterActivity);
        host.run(":back");
        host.pump(300);
        host.run("showOGMenu false");
        host.pump(300);
        // Hiding the menu removes its view, so the tag lookup returns null.
        assertEquals(null, host.top().getWindow().getDecorView().findViewWithTag("sdk_og_menu"));
    }

    private void assertOpens(String row, Class<? extends Activity> screen) throws Exception {
        host.run(":click \"" + row + "\"");
        host.pump(500);
        // The row label is the failure message, so a failing row names itself.
        assertEquals(row, screen, host.top().getClass());
        host.run(":back");
        host.pump(500);
        assertTrue(host.top() instanceof SdkPersonCenterActivity);
    }

    private static String text(Activity a, String id) {
        // Resolves the id by name in the activity's own package; an unknown name yields 0 and the
        // lookup or cast then fails with an exception instead of returning text.
        return String.valueOf(((TextView) a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()))).getText());
    }

    private static WebView webView(Activity a) {
        // Returns the first WebView found depth-first under the decor view, or null.
        return find(a.getWindow().getDecorView(), WebView.class);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // A pre-order, depth-first search: the view itself is tested before its children, and the
        // first match ends the search.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String unity(String method) {
        List<String> payloads = game.unityMessages(method);
        // Returns the first payload, or null when there is none, so an empty payload stays
        // distinct from no message.
        return payloads.isEmpty() ? null : payloads.get(0);
    }
}
