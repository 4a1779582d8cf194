package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.login.LoginManager;
import com.games.sdk.activity.SdkBindActivity;
import com.games.sdk.base.utils.SdkGlobals;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.host.AndroidHost;
import standin.server.JavaSdkApi;
import standin.server.StandInServer;

/**
 * Issue 6, from the game's start and a device login: Unity's ConnectAccount binds the Facebook
 * user the sign-in chose and hears OnConnectAccount; a cancelled sign-in binds nothing; the
 * personal center's account screen binds an email with the code the server sent, after a wrong
 * code was refused with the server's error.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectAccountJobTest {
    private StandInServer server;
    private AndroidHost host;

    @Before
    public void startLoggedIn() throws Exception {
        server = StandInServer.start(0);
        UnityGame.useServer(server);
        UnityPlayer.sentMessages.clear();
        SdkGlobals.userInfo = null;  // a new process: no user from an earlier test in this JVM
        BuildConfig.SAND_BOX = false;
        host = new AndroidHost(MainActivity.class);
        host.start(MainActivity.class);
        host.pump(300);
        host.run(":grant");
        host.pump(300);
        host.run("login");
        for (int i = 0; i < 50 && unity("AccountLogin") == null; i++) host.pump(200);
        assertTrue(unity("AccountLogin") != null);
    }

    @After
    public void stop() {
        LoginManager.outcome = LoginManager.Outcome.CANCEL;
        LoginManager.account = null;
        BuildConfig.SAND_BOX = true;
        server.stop();
    }

    @Test
    public void connectAccountBindsTheFacebookUserAndTellsUnity() throws Exception {
        LoginManager.outcome = LoginManager.Outcome.SUCCESS;
        LoginManager.account = new String[]{"fb-4711", "Ann Example", "fb-token-4711"};
        host.run("ConnectAccount facebook");
        host.pump(800);
        org.json.JSONObject answer = new org.json.JSONObject(unity("OnConnectAccount"));
        assertEquals("1", answer.getString("isSuccess"));
        assertEquals("Bind success!", answer.getString("error"));
        assertEquals("fb-token-4711", account().bindings.get("facebook"));
        assertEquals("facebook", SdkGlobals.userInfo.platform);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void cancelledSignInBindsNothing() throws Exception {
        host.run("ConnectAccount facebook");
        host.pump(800);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(null, unity("OnConnectAccount"));
        assertTrue(account().bindings.isEmpty());
    }

    @Test
    public void emailBindsWithTheServersCodeAndAWrongCodeShowsTheError() throws Exception {
        openEmailBind();
        host.run(":type sdk_edittext_email_address ann@example.com");
        host.run(":click sdk_verify_code_getbtn");
        host.pump(800);
        String code = server.store().<String>table("javasdk.codes").get("ann@example.com");
        String wrong = code.equals("000000") ? "111111" : "000000";
        host.run(":type sdk_edittext_verify_code " + wrong);
        host.run(":click sdk_bind_email_or_phone_submit");
        host.pump(800);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("-10107"));
        assertFalse(host.top() instanceof SdkBindActivity);
        assertTrue(account().bindings.isEmpty());

        openEmailBind();
        host.run(":type sdk_edittext_email_address ann@example.com");
        host.run(":type sdk_edittext_verify_code " + code);
        host.run(":click sdk_bind_email_or_phone_submit");
        host.pump(800);
        assertEquals("ann@example.com", account().bindings.get("email"));
        assertFalse(host.top() instanceof SdkBindActivity);
    }

    private void openEmailBind() throws Exception {
        if (!(host.top() instanceof com.games.sdk.activity.SdkPersonalInfoActivity)) {
            host.run("showPersonalCenter");
            host.pump(500);
            host.run(":click \"Account security\"");
            host.pump(500);
        }
        host.run(":click sdk_personal_bind_email");
        host.pump(500);
        assertTrue(host.top() instanceof SdkBindActivity);
    }

    private JavaSdkApi.Account account() {
        Map<String, JavaSdkApi.Account> accounts = server.store().table("javasdk.accounts");
        return accounts.get(SdkGlobals.userInfo.uid);
    }

    private static String unity(String method) {
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (method.equals(m[1])) return m[2];
            }
        }
        return null;
    }
}
