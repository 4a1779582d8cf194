/*
 * Checks the static MainActivity and SdkPlatform calls that Unity makes, against a game started
 * fresh by GameSession.start before each test and a server stopped after it. Most checks set
 * device state through Robolectric shadows (settings, memory, packages, notifications, alarms) and
 * compare the call's answer with it; others watch messages to Unity, the server's mdata log or the
 * host's top activity. Static state carries between tests in the same JVM, which shapes the
 * permission test's ending, the restart test's SecurityManager swap and the reset of Adjust's
 * attribution.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.games.sdk.ChannelInfo;
import com.games.sdk.SdkCallback;
import com.games.sdk.SdkPlatform;
import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.activity.SdkCheckPermissionsActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.host.AndroidHost;
import standin.server.StandInServer;

/** The game's device and utility calls from the started game, as Unity's scripts make them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    private StandInServer server;
    private AndroidHost host;
    /**
     * The Robolectric application, used for system services, settings and package info.
     */
    private Application app;

    @Before
    public void startGame() throws Exception {
        // GameSession.start clears SDK globals and the SDK's event tables that earlier tests left,
        // then waits until the config answer is in.
        GameSession game = GameSession.start();
        server = game.server;
        host = game.host;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void idsAndVersionsAnswerStablyAsTheDeviceHasThem() throws Exception {
        // The second call must equal the first, so a fresh random id per call would fail.
        String uuid = MainActivity.getDeviceUuid();
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, MainActivity.getDeviceUuid());
        String deviceId = MainActivity.getSdkDeviceId();
        assertFalse(deviceId.isEmpty());
        assertEquals(deviceId, MainActivity.getSdkDeviceId());
        // Versions are compared with the package manager's own entry for the app.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(info.versionCode, MainActivity.getVersionCode());
        assertEquals(info.versionName, MainActivity.getVersionName());
        assertEquals(FirebaseInstanceId.token, MainActivity.GetFCMToken());
        assertEquals("google", MainActivity.GetPlatform());
        // A query-style string; the trailing & requires another field after uuid.
        assertTrue(MainActivity.getSystemInfo().contains("uuid=" + uuid + "&"));
        // Joining with | lets one contains check require a version entry that is not the last.
        assertTrue(String.join("|", MainActivity.GetParametersInternal()).contains("version=" + info.versionName + "|"));
    }

    @Test
    public void screenAndMemoryAreReadFromTheDevice() throws Exception {
        // 60000 ms, one minute, is returned as it is.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        assertEquals(60000, MainActivity.GetScreelLockTimeoutMsec());
        // Integer.MAX_VALUE ms is about 24.8 days, past a day, so it reads as 0.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
        assertEquals("over a day counts as never", 0, MainActivity.GetScreelLockTimeoutMsec());

        // The pump gives the brightness change time to reach the top window before it is read.
        MainActivity.SetScreenBrightness(0.25f);
        host.pump(100);
        assertEquals(0.25f, host.top().getWindow().getAttributes().screenBrightness, 0.001f);
        assertFalse(MainActivity.getHasCutout());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 8L << 30 bytes is 8388608 KiB and 3L << 30 is 3145728 KiB, the k figures getMemoryInfo
        // prints.
        memory.totalMem = 8L << 30;
        memory.availMem = 3L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // startsWith leaves whatever follows the two sizes unchecked.
        assertTrue(MainActivity.getMemoryInfo().startsWith("totalMem : 8388608k | availMem : 3145728k"));
    }

    @Test
    public void installedAppsAndTheRecordAudioPermissionAreChecked() throws Exception {
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        // Adds the package to the shadow package manager so CanOpenApp finds it; an unknown name
        // gives false.
        shadowOf(app.getPackageManager()).installPackage(chat);
        assertTrue(MainActivity.CanOpenApp("com.example.chat"));
        assertFalse(MainActivity.CanOpenApp("com.example.none"));

        // Without the permission the call answers false and opens SdkCheckPermissionsActivity to
        // ask.
        assertFalse(MainActivity.CheckRecordAudioPermission());
        host.pump(200);
        assertTrue(host.top() instanceof SdkCheckPermissionsActivity);
        // Granting closes the ask screen and returns to MainActivity.
        host.run(":grant");
        host.pump(200);
        assertTrue(host.top() instanceof MainActivity);
        // (asking again would now answer true, but would leave MainActivity's static
        // isCheckingNecessaryPermission false for the later tests in this JVM)
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void aNotificationShowsAfterItsDelayBringsTheGameBackAndIsCleaned() throws Exception {
        // Wall clock, because the check below needs at least 2000 ms between the call and the
        // notification.
        long start = System.currentTimeMillis();
        MainActivity.NotificationMessage(1, "hello", 2, 0, "default", true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.pump(300);
        // Not shown yet after 300 ms of pumping.
        assertNull(shadowOf(nm).getNotification(1));
        while (shadowOf(nm).getNotification(1) == null && System.currentTimeMillis() - start < 5000) host.pump(50);
        // Appeared no sooner than 2000 ms after the call.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        Notification n = shadowOf(nm).getNotification(1);
        // Title is the app name and text the message given.
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notify_icon_small, n.getSmallIcon().getResId());

        // Firing the tap's PendingIntent and idling the main looper must start MainActivity again.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        // 60 s away, so still only scheduled when CleanNotification runs; the checks show it
        // clears shown notifications and pending alarms alike.
        MainActivity.NotificationMessage(2, "later", 60, 0, "default", true);
        MainActivity.CleanNotification();
        assertEquals(0, shadowOf(nm).size());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void exitDialogAndRestart() throws Exception {
        // The direct call and the back key on the top activity each send ShowExitDialog, giving
        // two.
        MainActivity.showExitDialog();
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, count("ShowExitDialog"));

        // restartGame calls System.exit(0), as the caught message shows; throwing in checkExit
        // stops the JVM from exiting, and the empty checkPermission lets every other call, the
        // later swap back included, go through.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            MainActivity.restartGame();
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            // Restores the earlier manager even if restartGame throws something else.
            System.setSecurityManager(before);
        }
        // The restart was started before exit, with flags that clear the task so MainActivity
        // starts anew.
        Intent restart = shadowOf(host.top()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
    }

    @Test
    public void sdkVersionLanguageChannelAndTestKeys() throws Exception {
        // The version info must name the URL of the server the game points at.
        assertEquals("5.9.0", SdkPlatform.getSdkVersion());
        assertTrue(SdkPlatform.getSdkVersionInfo().contains(server.baseUrl()));

        // The language shows up as "de" in the next mdata report, read back from the server's log.
        SdkPlatform.setLanguage(host.top(), SdkPlatformConstant.Language.DE);
        SdkPlatform.logEvent("lang_check", new HashMap<String, Object>(), SdkPlatformConstant.REPORT_TYPE_MDATA);
        assertEquals("de", awaitReport("lang_check").get("lang").getAsString());

        // Adjust's attribution is set statically; setting it null afterwards keeps it out of later
        // tests.
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        Adjust.setAttribution(attribution);
        ChannelInfo channel = SdkPlatform.getChannelInfo();
        assertEquals("Organic", channel.adjust_network);
        assertEquals(MainActivity.getSdkDeviceId(), channel.device_id);
        Adjust.setAttribution(null);

        List<String> answers = new ArrayList<>();
        SdkCallback<String> callback = new SdkCallback<String>() {
            @Override
            public void success(String value) {
                answers.add("ok " + value);
            }

            @Override
            public void error(String message) {
                answers.add("error " + message);
            }
        };
        // The asserts read answers right after the calls, so both callbacks must run before test
        // returns: "sandbox" answers with BuildConfig.SAND_BOX, an unknown key with an error.
        SdkPlatform.test("sandbox", callback);
        SdkPlatform.test("nope", callback);
        assertEquals("ok " + BuildConfig.SAND_BOX, answers.get(0));
        assertTrue(answers.get(1).startsWith("error"));
    }

    /**
     * Counts messages to Unity for one method, under the list's lock.
     */
    private int count(String method) {
        int n = 0;
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (method.equals(m[1])) n++;
            }
        }
        return n;
    }

    /**
     * Polls the mdata log up to 200 rounds, stepping the host and sleeping 25 ms each, about 5 s,
     * and returns the first match's content or fails.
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
}
