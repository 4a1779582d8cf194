package com.alpha.mpsen.android;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.AndroidHost;
import standin.server.StandInServer;

/**
 * The Unity game under Robolectric (tools/start.sh game): the stand-in server, MainActivity as the
 * launcher starts it, then the console. Each line on standard input is a host command (:screen,
 * :click, :type, :back, :grant, :deny, :wait) or, as Unity's scripts do, a call of MainActivity's
 * public static method ("getVersionName", "TrackCustomEvent Loading_AppLaunch") or of another class's
 * ("com.games.sdk.SdkPlatform.getUserInfo"). Not a test: surefire leaves it out (no *Test name).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGame {

    /** Points the Java SDK and the game's BI report at the server (preferences that override the settings). */
    static void useServer(StandInServer server) {
        server.routeOutsideHostsHere();
        RuntimeEnvironment.getApplication().getSharedPreferences("sdk_settings", Context.MODE_PRIVATE).edit()
                .putString("sdk_server_url", server.baseUrl()).putString("bi_server_url", server.baseUrl())
                .commit();
    }

    private static StandInServer running;

    /** Console: "com.alpha.mpsen.android.UnityGame.serverDown" makes the SDK's server unreachable (a closed port). */
    public static void serverDown() {
        RuntimeEnvironment.getApplication().getSharedPreferences("sdk_settings", Context.MODE_PRIVATE).edit()
                .putString("sdk_server_url", "https://127.0.0.1:9").commit();
    }

    /** Console: "com.alpha.mpsen.android.UnityGame.serverUp" points the SDK at the stand-in server again. */
    public static void serverUp() {
        useServer(running);
    }

    @Test
    public void play() throws Exception {
        StandInServer server = StandInServer.start(0);
        running = server;
        try {
            useServer(server);
            System.out.println("[game] stand-in server " + server.baseUrl());
            AndroidHost host = new AndroidHost(MainActivity.class);
            host.start(MainActivity.class);
            host.pump(500);
            System.out.println(host.screen());
            host.console(System.in);
        } finally {
            server.stop();
        }
    }
}
