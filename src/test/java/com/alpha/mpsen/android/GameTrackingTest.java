/*
 * Checks that the game's tracking calls, lifecycle changes, broadcast receivers and push token
 * reach the server's logs (javasdk.mdata, bi.reports, javasdk.push) or the game's callback. A
 * fresh GameSession starts before each test and stops after; many tests log in and set a role, run
 * a console line, then wait with GameSession.waitFor until the expected entry arrives.
 * UnityGame.serverDown and useServer switch the game between a dead and a live server to test
 * offline queuing and login retry.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.games.sdk.SdkPlatform;
import com.games.sdk.base.entity.EventInfo;
import com.games.sdk.base.entity.MDataEvent;
import com.games.sdk.base.report.SyncTask;
import com.games.sdk.base.utils.AppConfig;
import com.games.sdk.base.utils.SdkGlobals;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The game's analytics and the Java SDK's reports, receivers and push service, from the game's
 * start (tools/start.sh game) on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTrackingTest {
    private GameSession game;

    @Before
    public void startGame() throws Exception {
        game = GameSession.start();
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void trackEventAndSceneReachTheServerWithUserAndRole() throws Exception {
        game.login();
        game.setRole();
        // The last argument is the params JSON, which comes back under content.params.
        game.host.run("TrackEvent 0 level_start {\"stage\":\"1\"}");
        // Entering and leaving a scene; the server gets sdk_scene with the scene id prefixed tga_.
        game.host.run("trackScene battle true");
        game.host.run("trackScene battle false");
        // Also waits for the login's own tga_Loading_SDKLogin event, whose account_id is checked
        // below.
        game.waitFor(() -> !game.mdata("level_start").isEmpty() && !game.mdata("sdk_scene").isEmpty()
                && !game.mdata("tga_Loading_SDKLogin").isEmpty());
        JsonObject launch = game.mdata("tga_Loading_SDKLogin").get(0).getAsJsonObject("content");
        assertEquals(SdkGlobals.userInfo.uid, launch.getAsJsonObject("params").get("account_id").getAsString());
        JsonObject event = game.mdata("level_start").get(0).getAsJsonObject("content");
        assertEquals(SdkGlobals.userInfo.uid, event.get("uuid").getAsString());
        assertEquals("s1", event.get("server_id").getAsString());
        // The role from setRole comes under status with the key !roleid.
        assertEquals("r1", event.getAsJsonObject("status").get("!roleid").getAsString());
        assertEquals("1", event.getAsJsonObject("params").get("stage").getAsString());
        JsonObject scene = game.mdata("sdk_scene").get(0).getAsJsonObject("content");
        assertEquals("tga_battle", scene.getAsJsonObject("params").get("scene_id").getAsString());
        assertEquals("r1", scene.getAsJsonObject("status").get("!roleid").getAsString());
    }

    @Test
    public void eventsWaitInTheDatabaseWhileTheServerIsDownAndGoOutOnTheNextSync() throws Exception {
        game.login();
        // With no server the event cannot upload and stays in the SDK's database.
        UnityGame.serverDown();
        game.host.run("TrackEvent 0 offline_event {}");
        game.waitFor(() -> waiting("offline_event"));
        assertTrue(game.mdata("offline_event").isEmpty());

        UnityGame.useServer(game.server);
        // Runs one SyncTask on a thread and joins it rather than waiting for the timer, so the
        // upload is done before the count.
        Thread timer = new Thread(new SyncTask()); // the report timer's next run
        timer.start();
        timer.join();
        assertEquals(1, game.mdata("offline_event").size());
        // Once uploaded the event is no longer listed as unuploaded.
        game.waitFor(() -> !waiting("offline_event"));
    }

    @Test
    public void levelUpReportsTheLevelChange() throws Exception {
        game.login();
        game.setRole();
        // Cleared after login and role so the first logged event is the level-up's.
        FirebaseAnalytics.loggedEvents.clear();
        // 4 and 3 come back as level and old_level, and the player's level becomes 4.
        game.host.run("com.games.sdk.SdkPlatform.levelUp 4 3 1");
        game.waitFor(() -> !game.mdata("levelup").isEmpty());
        JsonObject params = game.mdata("levelup").get(0).getAsJsonObject("content").getAsJsonObject("params");
        assertEquals(4, params.get("level").getAsInt());
        assertEquals(3, params.get("old_level").getAsInt());
        assertEquals("level_up", FirebaseAnalytics.loggedEvents.get(0).name);
        assertEquals(4, SdkPlatform.getUserInfo().level);
    }

    @Test
    public void goingToTheBackgroundAndBackIsReported() throws Exception {
        // Going to the background alone sends sdk_enterback; sdk_restore must wait for the return.
        game.host.run(":background");
        game.waitFor(() -> !game.mdata("sdk_enterback").isEmpty());
        assertTrue(game.mdata("sdk_restore").isEmpty());
        game.host.run(":foreground");
        game.waitFor(() -> !game.mdata("sdk_restore").isEmpty());
    }

    @Test
    public void networkBackLogsInAgain() throws Exception {
        // Login with no server leaves pendingLoginInfo set and sends no AccountLogin.
        UnityGame.serverDown();
        game.host.run("login");
        game.waitFor(() -> SdkGlobals.pendingLoginInfo != null);
        game.host.pump(200);
        assertTrue(game.unityMessages("AccountLogin").isEmpty());

        UnityGame.useServer(game.server);
        // A connectivity broadcast with the server back retries the pending login.
        game.host.run(":broadcast android.net.conn.CONNECTIVITY_CHANGE");
        game.waitFor(() -> !game.unityMessages("AccountLogin").isEmpty());
        assertTrue(game.unityMessages("AccountLogin").get(0).contains(SdkGlobals.userInfo.uid));
    }

    @Test
    public void thePushTokenReachesTheGameAndTheServer() {
        // The token is sent at game start; no login is needed.
        game.waitFor(() -> !game.server.store().table("javasdk.push").isEmpty());
        assertEquals(FirebaseInstanceId.token, game.server.store().table("javasdk.push").values().iterator().next());
        // The game's callback logged the same token.
        assertEquals(FirebaseInstanceId.token, GameSession.gameCallbacks("deviceTokenCallback").get(0));
    }

    @Test
    public void reportToBiInternalReachesTheBiReport() throws Exception {
        // Each array entry is key=value; the report gets stage 1 and app OPM.
        game.host.run("ReportToBIInternal Level_Done [\"stage=1\"]");
        game.waitFor(() -> bi("Level_Done") != null);
        assertEquals("1", bi("Level_Done").get("stage"));
        assertEquals("OPM", bi("Level_Done").get("app"));
    }

    @Test
    public void theInstallReferrerIsStoredAndAStrayPercentStoresMalformed() throws Exception {
        // %26 decodes to &, so the decoded string is stored.
        installReferrer("utm_source=ads%26more");
        assertEquals("utm_source=ads&more", AppConfig.getInstance().referrer);
        // A % with no two hex digits after it cannot decode, so "malformed" is stored.
        installReferrer("utm_source=ads&discount=50%");
        assertEquals("malformed", AppConfig.getInstance().referrer);
    }

    /**
     * Sends the INSTALL_REFERRER broadcast and pumps so the receiver handles it.
     */
    private void installReferrer(String referrer) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        game.host.pump(100);
    }

    /**
     * Reads the events still in the SDK's database, not yet uploaded.
     */
    private boolean waiting(String event) {
        for (EventInfo e : MDataEvent.loadUnuploaded()) {
            if (event.equals(e.eventName)) return true;
        }
        return false;
    }

    /**
     * The first bi.reports entry with that event_id, or null while none came.
     */
    private Map<String, String> bi(String eventId) {
        for (Map<String, String> report : game.server.store().<Map<String, String>>log("bi.reports")) {
            if (eventId.equals(report.get("event_id"))) return report;
        }
        return null;
    }
}
