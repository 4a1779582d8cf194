package com.alpha.mpsen.android;

import com.games.sdk.base.entity.SdkConfigInfo;
import com.games.sdk.base.utils.DbHelper;
import com.games.sdk.base.utils.SdkGlobals;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.host.AndroidHost;
import standin.server.StandInServer;

/**
 * Test support (no test): the Unity game as tools/start.sh game runs it, on the stand-in server,
 * with its storage permissions granted and the server's config answer in (the app's feature switches
 * a test chose, else the server's defaults); login() and setRole() do what Unity's scripts call next.
 */
public final class GameSession {
    public final StandInServer server;
    public final AndroidHost host = new AndroidHost(MainActivity.class);

    private GameSession(StandInServer server) {
        this.server = server;
    }

    public static GameSession start() throws Exception {
        return start(null);
    }

    public static GameSession start(JsonObject config) throws Exception {
        GameSession game = new GameSession(StandInServer.start(0));
        if (config != null) {
            config.addProperty("h5_allowed", true);
            game.server.store().table("javasdk.config").put(RuntimeEnvironment.getApplication().getString(R.string.sdk_app_id), config);
        }
        UnityGame.useServer(game.server);
        UnityPlayer.sentMessages.clear();
        // a new process: nobody has logged in yet (other tests ran in this JVM)
        SdkGlobals.userInfo = null;
        SdkGlobals.roleInfo = null;
        SdkGlobals.pendingLoginInfo = null;
        SdkGlobals.configInfo = new SdkConfigInfo();
        // and a new install: the SDK's database (kept by a static from an earlier test) holds no events
        DbHelper.getDatabase().delete("mdata_events", null, null);
        DbHelper.getDatabase().delete("scenes", null, null);
        game.host.start(MainActivity.class);
        game.host.pump(200);
        game.host.run(":grant");
        game.waitFor(() -> SdkGlobals.configInfo.getH5_allowed());
        return game;
    }

    /** Runs a console line and lets the app work until it is quiet. */
    public String run(String line) throws Exception {
        String out = host.run(line);
        host.pump(300);
        return out;
    }

    public void stop() {
        server.stop();
    }

    /** Unity's login; returns once the game got AccountLogin. */
    public void login() throws Exception {
        host.run("login");
        waitFor(() -> !unityMessages("AccountLogin").isEmpty());
    }

    public void setRole() throws Exception {
        host.run("setRoleInfo {\"serverId\":\"s1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"3\",\"roleVipLevel\":\"1\"}");
        host.pump(100);
    }

    /** Runs the app until the condition holds (at most 10 s). */
    public void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.pump(50);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public List<String> unityMessages(String method) {
        List<String> out = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (method.equals(m[1])) out.add(m[2]);
            }
        }
        return out;
    }

    /** The mdata events of that name the server got. */
    public List<JsonObject> mdata(String event) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : server.store().<JsonObject>log("javasdk.mdata")) {
            if (event.equals(o.get("event").getAsString())) out.add(o);
        }
        return out;
    }

    /** What the game's SDK callback (OasisInterfaceImpl) logged for that callback, e.g. "adCallback". */
    public static List<String> gameCallbacks(String callback) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OasisInterfaceImpl")) {
            if (item.msg.startsWith(callback + " ")) out.add(item.msg.substring(callback.length() + 1));
        }
        return out;
    }
}
