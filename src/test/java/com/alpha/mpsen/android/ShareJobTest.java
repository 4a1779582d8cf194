/*
 * Sends Unity's Share command through a GameSession and checks the share pop-up's channel buttons
 * and the OnShareCallback JSON that comes back, with isSuccess as "1" or "0" and an error text.
 * Before each test the Facebook login is set to succeed and ShareDialog's recorded shares are
 * cleared. After each test the session stops and the share and Twitter outcomes return to CANCEL,
 * since these static fields carry over between tests. Each test starts its own session, with null
 * or a JSON object as the server config, so the allowed channels can differ per test.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Unity's Share(fileUri, title, text, url): the pop-up offers the channels the server allows, and a
 * Facebook share's or a tweet's outcome comes back to Unity as OnShareCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    private GameSession game;

    @Before
    public void facebookAccount() {
        LoginManager.outcome = LoginManager.Outcome.SUCCESS;
        LoginManager.account = new String[]{"fb1", "Ann", "fb-token"};
        ShareDialog.shown.clear();
    }

    @After
    public void stop() {
        // game is null when a test failed before starting its session.
        if (game != null) game.stop();
        ShareDialog.outcome = ShareDialog.Outcome.CANCEL;
        TwitterAuthClient.outcome = TwitterAuthClient.Outcome.CANCEL;
    }

    @Test
    public void popUpOffersTheChannelsAndAFacebookShareReachesUnity() throws Exception {
        // With a null config all three channels appear, as the next assertions show.
        game = GameSession.start(null);
        ShareDialog.outcome = ShareDialog.Outcome.SUCCESS;
        ShareDialog.postId = "post-7";
        // The arguments are fileUri, title, text and url in that order; the quotes keep "Come and
        // play" as one argument.
        game.run("Share /sdcard/shot.png Title \"Come and play\" https://example.com/invite");
        assertNotNull(game.host.find("Facebook"));
        assertNotNull(game.host.find("VK"));
        assertNotNull(game.host.find("Twitter"));

        game.run(":click Facebook");
        game.host.pump(500);
        // Exactly one callback per share.
        assertEquals(1, game.unityMessages("OnShareCallback").size());
        JsonObject result = JsonParser.parseString(game.unityMessages("OnShareCallback").get(0)).getAsJsonObject();
        assertEquals("1", result.get("isSuccess").getAsString());
        assertEquals("", result.get("error").getAsString());
        // The url given to Share becomes the content URL of the Facebook link share.
        assertEquals("https://example.com/invite",
                ((ShareLinkContent) ShareDialog.shown.get(0)).getContentUrl().toString());
        assertTrue(game.host.top() instanceof MainActivity);
    }

    @Test
    public void twitterLeftOutWhenNotAllowedAndACancelledShareReportsItsError() throws Exception {
        JsonObject config = new JsonObject();
        // Setting is_twitter_allowed to false in the server config drops only the Twitter button.
        config.addProperty("is_twitter_allowed", false);
        game = GameSession.start(config);
        game.run("Share /sdcard/shot.png Title Text https://example.com/invite");
        assertNotNull(game.host.find("VK"));
        assertNull(game.host.find("Twitter"));

        // ShareDialog.outcome is still CANCEL here, so the callback reports isSuccess "0" with a
        // non-empty error.
        game.run(":click Facebook");
        game.host.pump(500);
        assertEquals(1, game.unityMessages("OnShareCallback").size());
        JsonObject result = JsonParser.parseString(game.unityMessages("OnShareCallback").get(0)).getAsJsonObject();
        assertEquals("0", result.get("isSuccess").getAsString());
        assertTrue(result.get("error").getAsString().length() > 0);
    }

    @Test
    public void aTweetPostedThroughTheTwitterAppReachesUnity() throws Exception {
        TwitterAuthClient.outcome = TwitterAuthClient.Outcome.SUCCESS;
        TwitterAuthClient.account = new String[]{"7700", "tom_tw", "tw-token-77", "tw-secret-77"};
        PackageInfo twitterApp = new PackageInfo();
        twitterApp.packageName = "com.twitter.android";
        // Installing the package makes the Twitter app present on the device, so the tweet goes
        // through that app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitterApp);
        game = GameSession.start(null);
        // An empty fileUri shares only the title, text and url.
        game.run("Share \"\" Title \"Come and play\" https://example.com/invite");
        game.run(":click Twitter");
        game.host.pump(500);
        // the Twitter app posts the tweet and answers RESULT_OK without a result intent
        shadowOf(game.host.top()).receiveResult(new Intent(Intent.ACTION_SEND).setPackage("com.twitter.android")
                .setType("text/plain"), Activity.RESULT_OK, null);
        game.host.pump(500);
        // RESULT_OK alone counts as success, even with no result intent.
        JsonObject result = JsonParser.parseString(game.unityMessages("OnShareCallback").get(0)).getAsJsonObject();
        assertEquals("1", result.get("isSuccess").getAsString());
        assertTrue(game.host.top() instanceof MainActivity);
    }
}
