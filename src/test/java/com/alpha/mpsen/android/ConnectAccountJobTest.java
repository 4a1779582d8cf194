/*
 * Starts a logged-in session with SAND_BOX off, then drives binding flows through the host and
 * checks the server's accounts table, Unity's messages and toasts. LoginManager and
 * TwitterAuthClient take their outcome and account from static fields the tests set; @After puts
 * the outcomes back to CANCEL, clears the Facebook account and sets SAND_BOX back to true, so the
 * next test starts from those values. account() looks up the logged-in uid in javasdk.accounts,
 * whose bindings map holds each bound platform's value.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.login.LoginManager;
import com.games.sdk.activity.SdkBindActivity;
import com.games.sdk.base.utils.SdkGlobals;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.host.AndroidHost;
import standin.server.JavaSdkApi;
import standin.server.StandInServer;

/**
 * From the game's start and a device login: Unity's ConnectAccount binds the Facebook
 * user the sign-in chose and hears OnConnectAccount; a cancelled sign-in binds nothing; the
 * personal center's account screen binds an email with the code the server sent, after a wrong
 * code was refused with the server's error, and a phone and a Twitter user the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectAccountJobTest {
    private StandInServer server;
    private AndroidHost host;
    private GameSession game;

    @Before
    public void startLoggedIn() throws Exception {
        // SAND_BOX is set before GameSession.start, so the session starts outside sandbox mode.
        BuildConfig.SAND_BOX = false;
        game = GameSession.start();
        server = game.server;
        host = game.host;
        game.login();
    }

    @After
    public void stop() {
        LoginManager.outcome = LoginManager.Outcome.CANCEL;
        LoginManager.account = null;
        TwitterAuthClient.outcome = TwitterAuthClient.Outcome.CANCEL;
        BuildConfig.SAND_BOX = true;
        server.stop();
    }

    @Test
    public void connectAccountBindsTheFacebookUserAndTellsUnity() throws Exception {
        // With a SUCCESS outcome the sign-in returns this account; its third value, the token, is
        // what must end up as the facebook binding.
        LoginManager.outcome = LoginManager.Outcome.SUCCESS;
        LoginManager.account = new String[]{"fb-4711", "Ann Example", "fb-token-4711"};
        host.run("ConnectAccount facebook");
        host.pump(800);
        // OnConnectAccount's payload is JSON whose isSuccess is the string "1" and whose error
        // field carries the success text.
        org.json.JSONObject answer = new org.json.JSONObject(unity("OnConnectAccount"));
        assertEquals("1", answer.getString("isSuccess"));
        assertEquals("Bind success!", answer.getString("error"));
        assertEquals("fb-token-4711", account().bindings.get("facebook"));
        assertEquals("facebook", SdkGlobals.userInfo.platform);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void cancelledSignInBindsNothing() throws Exception {
        // With the outcome left at CANCEL, Unity must get no OnConnectAccount message and the
        // account must stay unbound.
        host.run("ConnectAccount facebook");
        host.pump(800);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(null, unity("OnConnectAccount"));
        assertTrue(account().bindings.isEmpty());
    }

    @Test
    public void emailBindsWithTheServersCodeAndAWrongCodeShowsTheError() throws Exception {
        openBind("sdk_personal_bind_email");
        host.run(":type sdk_edittext_email_address ann@example.com");
        host.run(":click sdk_verify_code_getbtn");
        host.pump(800);
        // The code the server stored for the address is read back, and the wrong code is chosen to
        // differ from it: 111111 when the code is 000000, otherwise 000000.
        String code = server.store().<String>table("javasdk.codes").get("ann@example.com");
        String wrong = code.equals("000000") ? "111111" : "000000";
        host.run(":type sdk_edittext_verify_code " + wrong);
        host.run(":click sdk_bind_email_or_phone_submit");
        host.pump(800);
        // The toast must carry the server's -10107 error, and the bind screen closes without
        // storing a binding; the toast text is the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("-10107"));
        assertFalse(host.top() instanceof SdkBindActivity);
        assertTrue(account().bindings.isEmpty());

        // The second attempt reopens the bind screen; openBind skips the personal center when that
        // activity is already on top.
        openBind("sdk_personal_bind_email");
        host.run(":type sdk_edittext_email_address ann@example.com");
        host.run(":type sdk_edittext_verify_code " + code);
        host.run(":click sdk_bind_email_or_phone_submit");
        host.pump(800);
        assertEquals("ann@example.com", account().bindings.get("email"));
        assertFalse(host.top() instanceof SdkBindActivity);
    }

    @Test
    public void accountSecurityBindsAPhoneWithTheServersCodeAndATwitterUser() throws Exception {
        openBind("sdk_personal_bind_phone");
        host.run(":type sdk_sublayout_phone_number 5550142");
        host.run(":click sdk_verify_code_getbtn");
        host.pump(800);
        // Only one code has been requested in this session, so the first value of the codes table
        // is the phone's code.
        host.run(":type sdk_edittext_verify_code " + server.store().<String>table("javasdk.codes").values().iterator().next());
        host.run(":click sdk_bind_email_or_phone_submit");
        host.pump(800);
        assertEquals("5550142", account().bindings.get("phone"));

        TwitterAuthClient.outcome = TwitterAuthClient.Outcome.SUCCESS;
        TwitterAuthClient.account = new String[]{"7700", "tom_tw", "tw-token-77", "tw-secret-77"};
        host.run(":click sdk_personal_bind_twitter");  // back on Account security
        host.pump(800);
        assertEquals("tw-token-77", account().bindings.get("twitter"));
        assertEquals("Bound successfully", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reaches a bind screen via showPersonalCenter and Account security unless
     * SdkPersonalInfoActivity is already on top, then clicks the row and asserts that
     * SdkBindActivity opened.
     */
    private void openBind(String row) throws Exception {
        if (!(host.top() instanceof com.games.sdk.activity.SdkPersonalInfoActivity)) {
            host.run("showPersonalCenter");
            host.pump(500);
            host.run(":click \"Account security\"");
            host.pump(500);
        }
        host.run(":click " + row);
        host.pump(500);
        assertTrue(host.top() instanceof SdkBindActivity);
    }

    private JavaSdkApi.Account account() {
        Map<String, JavaSdkApi.Account> accounts = server.store().table("javasdk.accounts");
        return accounts.get(SdkGlobals.userInfo.uid);
    }

    /**
     * Returns the first payload Unity received for the method, or null when none was sent.
     */
    private String unity(String method) {
        List<String> payloads = game.unityMessages(method);
        return payloads.isEmpty() ? null : payloads.get(0);
    }
}
