/*
 * Runs community and login-style calls through a GameSession and checks what reached KTPlay and
 * SdkPlugUtils, whose static calls lists record each call. @Before clears those lists, since being
 * static they would otherwise keep calls from earlier tests. Each test starts its own session,
 * with a remote config object or with null, and @After stops it. One test loads SdkPlatform and
 * SdkUtils2 again through a class loader that refuses every com.ktplay class, to check the path
 * where KTPlay is absent.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.games.plug.SdkPlugUtils;
import com.games.sdk.SdkKtplayListener;
import com.games.sdk.SdkPlatform;
import com.games.sdk.activity.SdkLoginActivity;
import com.google.gson.JsonObject;
import com.ktplay.open.KTPlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The game's community calls (KTPlay, Plug) and login styles, as the Unity stand-in reaches them
 * through SdkPlatform.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobTest {
    private GameSession game;

    @Before
    public void clear() {
        KTPlay.calls.clear();
        SdkPlugUtils.calls.clear();
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void withKTPlayShowBBSOpensItsCommunityAndItsEventsReachTheGame() throws Exception {
        // With KTPlay present, showBBS must record exactly one call, show.
        game = GameSession.start(null);
        game.run("com.games.sdk.SdkPlatform.showBBS");
        assertEquals(Collections.singletonList("show"), KTPlay.calls);

        final List<String> heard = new ArrayList<>();
        // Listeners set through SdkPlatform must hear the events KTPlay raises, in the order they
        // are raised.
        SdkPlatform.setOnStatusChangeListener(new SdkKtplayListener.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(boolean isEnabled) {
                heard.add("status " + isEnabled);
            }
        });
        SdkPlatform.setOnSoundStartListener(new SdkKtplayListener.OnSoundStartListener() {
            @Override
            public void onSoundStart() {
                heard.add("sound start");
            }
        });
        KTPlay.statusChanges(false);
        KTPlay.soundStarts();
        assertEquals(Arrays.asList("status false", "sound start"), heard);
    }

    /**
     * A class path can't lose a class within one test run: SdkPlatform and SdkUtils2 are loaded
     * again by a class loader that has no KTPlay, as an app built without it.
     */
    @Test
    public void withoutKTPlayNothingOpensAndTheLogSaysSo() throws Exception {
        game = GameSession.start(null);
        // The reloaded SdkPlatform is a different class from the imported one, so showBBS is
        // looked up and invoked by reflection, with the top activity as its argument.
        Class<?> platform = new WithoutKtplay(SdkPlatform.class.getClassLoader()).loadClass(SdkPlatform.class.getName());
        platform.getMethod("showBBS", Activity.class).invoke(null, game.host.top());
        game.host.pump(200);
        assertTrue(KTPlay.calls.isEmpty());
        // The missing library must be reported under the SDKUtils log tag in a message that
        // mentions KTPlay.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKUtils")) {
            logged |= item.msg.contains("KTPlay");
        }
        assertTrue(logged);
    }

    @Test
    public void plugOpensWithTheSettingsAndEachCallReachesIt() throws Exception {
        // plug_allowed true lets Plug open; withPlugNotAllowedNothingOpens starts with a null
        // config and expects no calls at all.
        JsonObject config = new JsonObject();
        config.addProperty("plug_allowed", true);
        game = GameSession.start(config);
        game.run("com.games.sdk.SdkPlatform.showPlug false");
        game.run("com.games.sdk.SdkPlatform.showPlugWidget true 30");
        game.run("com.games.sdk.SdkPlatform.closePlugWidget");
        game.run("com.games.sdk.SdkPlatform.startRecordForPlug");
        game.run("com.games.sdk.SdkPlatform.stopRecordForPlug");
        game.run("com.games.sdk.SdkPlatform.startPostForPlug");
        game.run("com.games.sdk.SdkPlatform.startPostImageForPlug /sdcard/shot.png");
        game.run("com.games.sdk.SdkPlatform.startPostVideoForPlug /sdcard/clip.mp4");
        // The init call is checked on its own and filtered out here, so the list holds only the
        // game's calls in order.
        List<String> reached = new ArrayList<>();
        for (String call : SdkPlugUtils.calls) {
            if (!call.startsWith("init")) reached.add(call);
        }
        assertEquals("init sdk_plug_client sdk_plug_secret 1 false", SdkPlugUtils.calls.get(0));
        // startPost reaches startWrite with type 0 and an empty path, the image post with 1 and
        // the video post with 2, each followed by its path.
        assertEquals(Arrays.asList("startHome false", "startWidget", "setWidgetStartPosition true 30", "stopWidget",
                "startRecord", "stopRecord", "startWrite 0 ", "startWrite 1 /sdcard/shot.png",
                "startWrite 2 /sdcard/clip.mp4"), reached);
    }

    @Test
    public void withPlugNotAllowedNothingOpens() throws Exception {
        game = GameSession.start(null);
        game.run("com.games.sdk.SdkPlatform.showPlug false");
        game.run("com.games.sdk.SdkPlatform.showPlugWidget true 30");
        assertTrue(SdkPlugUtils.calls.isEmpty());
    }

    @Test
    public void loginStyleFlagsChooseWhatTheLoginScreenOffers() throws Exception {
        game = GameSession.start(null);
        // Sandbox mode is set off before switchUser, which then must open SdkLoginActivity.
        game.run(":set com.games.sdk.base.utils.SdkUtils.sandboxMode false");
        game.run("com.games.sdk.SdkPlatform.openLoginStyleForVK true");
        game.run("com.games.sdk.SdkPlatform.switchUser");
        assertTrue(game.host.top() instanceof SdkLoginActivity);
        assertNotNull(game.host.find("sdk_login_vk"));
        assertNull(game.host.find("sdk_login_line"));
        // Going back leaves the login screen, so the next switchUser opens a new one built with
        // the new flags.
        game.run(":back");

        // VK is turned off before Line is turned on, so the second screen is checked with exactly
        // one of the two flags set.
        game.run("com.games.sdk.SdkPlatform.openLoginStyleForVK false");
        game.run("com.games.sdk.SdkPlatform.openLoginStyleForLine true");
        game.run("com.games.sdk.SdkPlatform.switchUser");
        assertTrue(game.host.top() instanceof SdkLoginActivity);
        assertNull(game.host.find("sdk_login_vk"));
        assertNotNull(game.host.find("sdk_login_line"));
    }

    /** Defines SdkPlatform and SdkUtils2 itself (so their Class.forName asks it) and has no com.ktplay. */
    private static final class WithoutKtplay extends ClassLoader {
        /**
         * The app's loader becomes the parent and answers every class except the two reloaded ones
         * and the refused com.ktplay names.
         */
        WithoutKtplay(ClassLoader app) {
            super(app);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Refusing com.ktplay names first makes every lookup of KTPlay from the reloaded
            // classes fail, as in a build without the library.
            if (name.startsWith("com.ktplay.")) throw new ClassNotFoundException(name);
            // Nested classes such as SdkPlatform$1 are judged by the part before the first $, so
            // they are defined here too and link to the reloaded outer class.
            String outer = name.contains("$") ? name.substring(0, name.indexOf('$')) : name;
            if (!outer.equals(SdkPlatform.class.getName()) && !outer.equals("com.games.sdk.base.utils.SdkUtils2")) {
                return super.loadClass(name, resolve);
            }
            // Defines each class at most once in this loader: a repeated request returns the class
            // already loaded, since a second defineClass for the same name would throw.
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                // The class bytes come from the parent's resource, e.g.
                // com/games/sdk/SdkPlatform.class, and are defined in this loader so the classes
                // they name are requested through loadClass here.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                    return defineClass(name, bytes.toByteArray(), 0, bytes.size());
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }
}
