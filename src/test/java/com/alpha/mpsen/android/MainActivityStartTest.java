/*
 * Runs the game's launch under Robolectric against a local StandInServer and follows it through
 * the permission screen. startServer points the app at the server and clears Unity's recorded
 * messages before the launch. The test then refuses and later grants the permissions. Results are
 * read from two channels: biReported polls the server's bi.reports log, and obbStatus scans
 * UnityPlayer.sentMessages. stopServer shuts the server down after each test.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.games.sdk.activity.SdkCheckPermissionsActivity;
import com.games.sdk.base.utils.SdkGlobals;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.host.AndroidHost;
import standin.server.StandInServer;

/**
 * The game's start as tools/start.sh game runs it: both application classes run, the permission
 * screen opens, a refusal is reported to BI and asked again, and a grant initializes the SDK, which
 * reports the OBB status to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, so its address is only known through the
        // started server.
        server = StandInServer.start(0);
        UnityGame.useServer(server);
        // sentMessages is static and outlives a test, so it is cleared here; otherwise obbStatus
        // could find a message from an earlier test.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startAsksForPermissionsAndInitializesTheSdkOnceGranted() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalApplication);
        assertNotNull(GlobalApplication.GetInstance());
        AndroidHost host = new AndroidHost(MainActivity.class);
        host.start(MainActivity.class);
        host.pump(300);
        Activity ask = host.top();
        assertTrue(ask instanceof SdkCheckPermissionsActivity);

        host.run(":deny");
        host.pump(300);
        host.run(":click sdk_common_dialog_notitle_cancle");
        host.pump(300);
        assertTrue("a refused permission is asked again", host.top() instanceof SdkCheckPermissionsActivity);
        // The renewed request is a new activity instance, not the first one left on top.
        assertNotSame(ask, host.top());
        // An empty string is what obbStatus returns when no status message exists, so this proves
        // nothing reached Unity while permissions were refused.
        assertEquals("", obbStatus());
        assertTrue(biReported("LoadingError_ForbiddenPermission"));

        host.run(":grant");
        host.pump(300);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("4;0", obbStatus());
        assertTrue(SdkGlobals.initialized);
        assertNotNull(SdkGlobals.platformInterface);
        assertNotNull(SdkGlobals.paymentInterface);
        assertEquals("=> 1.0", host.run("getVersionName"));
    }

    /**
     * Polls up to 100 times with 50 ms pauses (about 5 seconds), because the report reaches the
     * server asynchronously; each pass rereads the whole log and matches the event_id field.
     */
    private boolean biReported(String eventId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Map<String, String> report : server.store().<Map<String, String>>log("bi.reports")) {
                if (eventId.equals(report.get("event_id"))) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static String obbStatus() {
        // Iterates under the list's own lock so additions made while scanning cannot disturb the
        // loop; m[1] holds the method name and m[2] its payload, and the first match wins.
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if ("UpdateAndroidObbStatus".equals(m[1])) {
                    return m[2];
                }
            }
        }
        return "";
    }
}
