/*
 * Drives account calls through the AndroidHost that GameSession starts, then checks the
 * StandInServer's store, Unity's sent messages and SdkPlatform's state. Each test gets a fresh
 * session in @Before and stops the server in @After, so accounts and logs don't carry from one
 * test to the next. The three wait helpers poll up to 200 times with 25 ms sleeps (about five
 * seconds) and step the host between checks; awaitMessage returns the payload of the first message
 * whose method matches.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.games.sdk.RoleInfo;
import com.games.sdk.SdkPlatform;
import com.games.sdk.activity.SdkSandboxLoginActivity;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.host.AndroidHost;
import standin.server.JavaSdkApi;
import standin.server.StandInServer;

/**
 * The game's account calls (login, switchAccount, getUserInfo/hasLogin, setRoleInfo) from the
 * started game against the stand-in server, as Unity's scripts make them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private StandInServer server;
    private AndroidHost host;

    /**
     * GameSession.start() brings up the game and its server; the fields keep both for the tests
     * and for stopServer.
     */
    @Before
    public void startGame() throws Exception {
        GameSession game = GameSession.start();
        server = game.server;
        host = game.host;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginWithoutAccountCreatesOneThroughTheDeviceAndLogsInWithItAgain() throws Exception {
        // The first login must create a device account; its uid is checked against the accounts
        // table and against the uid inside the server-verified token.
        host.run("login");
        JsonObject login = JsonParser.parseString(awaitMessage("AccountLogin")).getAsJsonObject();
        String uid = login.get("oasisUid").getAsString();
        JavaSdkApi.Account account = accounts().get(uid);
        assertEquals("device", account.platform);
        assertEquals(uid, server.store().jwt.verify(login.get("token").getAsString()).get("uid").getAsString());
        assertTrue(MainActivity.hasLogin());
        // getUserInfo must return the same JSON the AccountLogin message carried.
        assertEquals(login, JsonParser.parseString(MainActivity.getUserInfo()));

        // Clearing the sent messages makes the next awaitMessage see only the second login's
        // message, not the first one's.
        UnityPlayer.sentMessages.clear();
        host.run("login");  // the stored account logs in again
        assertEquals(uid, JsonParser.parseString(awaitMessage("AccountLogin")).getAsJsonObject().get("oasisUid").getAsString());
        // A single row shows that the second login reused the stored device account instead of
        // creating another.
        assertEquals(1, accounts().size());
    }

    @Test
    public void switchAccountInSandboxRegistersAnEmailAndRelaunchesWithIt() throws Exception {
        host.run("login");
        String deviceUid = JsonParser.parseString(awaitMessage("AccountLogin")).getAsJsonObject().get("oasisUid").getAsString();

        // switchAccount must bring the sandbox login screen to the top before its views are
        // clicked and typed into.
        host.run("switchAccount");
        host.pump(200);
        assertTrue(host.top() instanceof SdkSandboxLoginActivity);
        host.run(":click sdk_common_toolbar_right");  // to the register mode
        host.run(":type sdk_login_login_view_username_sandbox newbie@example.com");
        host.run(":type sdk_login_login_view_password_sandbox secret12");
        host.run(":click sdk_login_login_view_submit_sandbox");
        // A successful registration sends ReLaunch with an empty payload, after which MainActivity
        // is on top with a new uid.
        assertEquals("", awaitMessage("ReLaunch"));
        host.pump(200);
        assertTrue(host.top() instanceof MainActivity);
        String uid = JsonParser.parseString(MainActivity.getUserInfo()).getAsJsonObject().get("oasisUid").getAsString();
        assertNotEquals(deviceUid, uid);
        assertEquals("newbie@example.com", accounts().get(uid).username);

        // The second switch types a wrong password for the registered address and waits for the
        // error toast.
        UnityPlayer.sentMessages.clear();
        host.run("switchAccount");
        host.pump(200);
        host.run(":type sdk_login_login_view_username_sandbox newbie@example.com");
        host.run(":type sdk_login_login_view_password_sandbox wrongpw1");
        host.run(":click sdk_login_login_view_submit_sandbox");
        await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));  // the server's -10100
        host.pump(200);
        // A failed login stays on the sandbox screen, sends Unity nothing and leaves the
        // registered user logged in.
        assertTrue(host.top() instanceof SdkSandboxLoginActivity);
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertEquals(uid, SdkPlatform.getUserInfo().uid);
    }

    @Test
    public void setRoleInfoPutsTheRoleOnTheUserTheStoreAndTheReports() throws Exception {
        host.run("login");
        awaitMessage("AccountLogin");
        // roleLevel arrives as the string "12"; the stored RoleInfo must hold it as the int 12.
        MainActivity.setRoleInfo("{\"serverId\":\"s1\",\"serverName\":\"One\",\"roleId\":\"r9\",\"roleName\":\"Hero\",\"roleLevel\":\"12\"}");
        assertEquals("r9", SdkPlatform.getUserInfo().roleId);
        assertEquals("s1", SdkPlatform.getUserInfo().serverId);
        RoleInfo stored = MainActivity.GetRoleInfoInStore();
        assertEquals("Hero", stored.roleName);
        assertEquals(12, stored.level);
        // The role and server ids must also reach the sdk_setuserinfo report in the server's event
        // log.
        JsonObject report = awaitReport("sdk_setuserinfo");
        assertEquals("r9", report.getAsJsonObject("status").get("!roleid").getAsString());
        assertEquals("s1", report.get("server_id").getAsString());
    }

    @Test
    public void aTokenNearItsExpiryIsRefreshedAndAFreshOneIsKept() throws Exception {
        host.run("login");
        String uid = JsonParser.parseString(awaitMessage("AccountLogin")).getAsJsonObject().get("oasisUid").getAsString();
        // A freshly issued token is not near expiry, so refresh(0) must leave it unchanged.
        String fresh = SdkGlobals.userInfo.token;
        SdkUtils2.refresh(0);
        host.pump(300);
        assertEquals(fresh, SdkGlobals.userInfo.token);

        // A token issued with a lifetime of 60 counts as near expiry, so refresh must replace it
        // with a new token for the same uid.
        String expiring = server.store().jwt.issue(Collections.singletonMap("uid", uid), 60);
        SdkGlobals.userInfo.token = expiring;
        SdkUtils2.refresh(0);
        await(() -> !expiring.equals(SdkGlobals.userInfo.token));
        assertEquals(uid, server.store().jwt.verify(SdkGlobals.userInfo.token).get("uid").getAsString());
    }

    private Map<String, JavaSdkApi.Account> accounts() {
        return server.store().table("javasdk.accounts");
    }

    /**
     * Rescans the whole javasdk.mdata log each round and returns the content object of the first
     * entry with the event; throws AssertionError after 200 rounds.
     */
    private JsonObject awaitReport(String event) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (JsonObject entry : server.store().<JsonObject>log("javasdk.mdata")) {
                if (event.equals(entry.get("event").getAsString())) return entry.getAsJsonObject("content");
            }
            host.step();
            Thread.sleep(25);
        }
        throw new AssertionError("no report " + event);
    }

    /**
     * Iterates under the list's own lock; each message is an array whose element 1 is the method
     * and element 2 the payload.
     */
    private String awaitMessage(String method) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (UnityPlayer.sentMessages) {
                for (String[] m : UnityPlayer.sentMessages) {
                    if (method.equals(m[1])) return m[2];
                }
            }
            host.step();
            Thread.sleep(25);
        }
        throw new AssertionError("Unity got no " + method + ": " + UnityPlayer.sentMessages.size() + " messages");
    }

    /**
     * The same polling as the other waits, but it ends with JUnit's fail instead of naming what
     * was awaited.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            host.step();
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
