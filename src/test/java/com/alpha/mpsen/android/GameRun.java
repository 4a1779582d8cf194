package com.alpha.mpsen.android;

import static org.junit.Assert.assertTrue;

import com.games.sdk.base.entity.SdkConfigInfo;
import com.games.sdk.base.utils.SdkGlobals;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;

import standin.host.AndroidHost;
import standin.server.StandInServer;

/**
 * The game as tools/start.sh game starts it, for the job tests: the stand-in server (with the app's
 * feature switches a test chose, else its defaults), MainActivity, permissions granted, and the
 * server's config answer in.
 */
final class GameRun {
    final StandInServer server;
    final AndroidHost host = new AndroidHost(MainActivity.class);

    GameRun(JsonObject config) throws Exception {
        server = StandInServer.start(0);
        if (config != null) {
            config.addProperty("h5_allowed", true);
            server.store().table("javasdk.config").put(RuntimeEnvironment.getApplication().getString(R.string.sdk_app_id), config);
        }
        UnityGame.useServer(server);
        UnityPlayer.sentMessages.clear();
        SdkGlobals.configInfo = new SdkConfigInfo();
        host.start(MainActivity.class);
        host.pump(200);
        host.run(":grant");
        for (int i = 0; i < 100 && !SdkGlobals.configInfo.getH5_allowed(); i++) {
            host.pump(50);
        }
        assertTrue("the server's config arrived", SdkGlobals.configInfo.getH5_allowed());
        assertTrue(host.top() instanceof MainActivity);
    }

    /** Runs a console line and lets the app work until it is quiet. */
    String run(String line) throws Exception {
        String out = host.run(line);
        host.pump(300);
        return out;
    }

    /** The payloads Unity received for that method, in order. */
    java.util.List<String> unity(String method) {
        java.util.List<String> payloads = new java.util.ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (method.equals(m[1])) payloads.add(m[2]);
            }
        }
        return payloads;
    }

    void stop() {
        server.stop();
    }
}
