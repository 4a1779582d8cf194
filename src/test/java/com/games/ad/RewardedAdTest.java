/*
 * Starts a GameSession, logs in and sets a role, then sends rewarded-ad commands through the host
 * and reads the first adCallback the game receives. adCallback waits until that callback exists,
 * so each test sees a single result whose leading code marks the outcome. RewardedAd.outcome is
 * static and is reset to NO_FILL after each test. tokenRequests counts the server's /sdk/tokens
 * requests to show whether tokens were fetched again.
 */
package com.games.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alpha.mpsen.android.GameSession;
import com.games.sdk.base.utils.SdkGlobals;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Rewarded ads as the game reaches them (SdkPlatform.showRewardedAd / getTestDeviceIdForAd) after
 * login and role: SdkAdActivity's checks, SdkRewardedActivity on the AdMob stand-in, the result in
 * the game's adCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {
    private GameSession game;

    @Before
    public void startLoggedIn() throws Exception {
        game = GameSession.start();
        game.login();
        game.setRole();
    }

    @After
    public void stop() {
        RewardedAd.outcome = RewardedAd.Outcome.NO_FILL;
        game.stop();
    }

    private String adCallback(String command) throws Exception {
        game.host.run(command);
        // The callback arrives asynchronously, so this waits until at least one exists and then
        // returns the first one.
        game.waitFor(() -> !GameSession.gameCallbacks("adCallback").isEmpty());
        return GameSession.gameCallbacks("adCallback").get(0);
    }

    @Test
    public void knownKeyShowsTheAdAndTheGameGetsTheReward() throws Exception {
        RewardedAd.outcome = RewardedAd.Outcome.REWARDED;
        // With REWARDED as the outcome, the callback starts with "-1 ".
        assertTrue(adCallback("com.games.sdk.SdkPlatform.showRewardedAd rewarded null").startsWith("-1 "));
        // the ad service gets the player and the data for server-side verification
        assertEquals(SdkGlobals.userInfo.uid, RewardedAd.lastShownOptions.getUserId());
        // The custom data sent with the ad carries the role id as JSON.
        assertTrue(RewardedAd.lastShownOptions.getCustomData().contains("\"user_role_id\":\"r1\""));
    }

    @Test
    public void unknownKeyFetchesTheTokensAndReportsNoUnit() throws Exception {
        // Counted before the call, so the wait below proves the unknown key caused a new token
        // fetch.
        int before = tokenRequests();
        assertTrue(adCallback("com.games.sdk.SdkPlatform.showRewardedAd nosuchkey null").startsWith("4 "));
        game.waitFor(() -> tokenRequests() > before);
    }

    @Test
    public void failedLoadReportsTheLoadFailure() throws Exception {
        // Set explicitly instead of relying on the reset in stop.
        RewardedAd.outcome = RewardedAd.Outcome.NO_FILL;
        String result = adCallback("com.games.sdk.SdkPlatform.showRewardedAd rewarded null");
        assertTrue(result, result.startsWith("0 ") && result.contains(SdkAdUtils.getLocalErrorMessage(SdkAdUtils.ERROR_LOAD_FAIL)));
    }

    @Test
    public void testDeviceIdIsReportedInTheLog() throws Exception {
        RewardedAd.outcome = RewardedAd.Outcome.REWARDED;
        String result = adCallback("com.games.sdk.SdkPlatform.getTestDeviceIdForAd rewarded");
        assertTrue(result, result.startsWith("0 ") && result.contains(SdkAdUtils.getLocalErrorMessage(SdkAdUtils.ERROR_AD_GET_DEVICE_ID)));
        // The first "Ads" log line contains a setTestDeviceIds call with one 32-character
        // upper-case hex id.
        assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.matches(".*setTestDeviceIds\\(Arrays.asList\\(\"[0-9A-F]{32}\"\\)\\).*"));
    }

    private int tokenRequests() {
        int n = 0;
        // Counts each logged request whose text contains /sdk/tokens.
        for (String r : game.server.store().<String>log("requests")) if (r.contains("/sdk/tokens")) n++;
        return n;
    }
}
