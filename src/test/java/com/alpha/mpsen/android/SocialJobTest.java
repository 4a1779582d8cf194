/*
 * Calls SdkPlatform's Facebook and VK methods through a GameSession and reads their results from
 * log lines tagged OasisInterfaceImpl. accounts makes both logins succeed, clears VKRequest's
 * recorded requests and starts the session. stop ends the session and clears the canned Graph and
 * VK responses. callbacks collects log lines that start with a prefix, lastCallback takes the
 * newest one and fails when there is none, and ids pulls the id= values out of a line.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's Facebook and VK social calls (SdkPlatform, as the Unity stand-in reaches them): their
 * results reach the game's interface, which logs them (MainActivity has no Unity message for them).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobTest {
    /**
     * Five friends, so a page size of 2 yields distinct pages: f1,f2 and then f3,f4.
     */
    private static final String FRIENDS = "{\"data\":[{\"id\":\"f1\",\"name\":\"Ann\"},{\"id\":\"f2\",\"name\":\"Bo\"},"
            + "{\"id\":\"f3\",\"name\":\"Cy\"},{\"id\":\"f4\",\"name\":\"Di\"},{\"id\":\"f5\",\"name\":\"Ed\"}]}";
    private GameSession game;

    @Before
    public void accounts() throws Exception {
        LoginManager.outcome = LoginManager.Outcome.SUCCESS;
        LoginManager.account = new String[]{"fb1", "Ann", "fb-token"};
        VKSdk.outcome = VKSdk.Outcome.SUCCESS;
        VKSdk.account = new String[]{"vk1", "vk-token", "vk1@example.com"};
        VKRequest.sent.clear();
        game = GameSession.start(null);
    }

    @After
    public void stop() {
        game.stop();
        GraphRequest.clearResponses();
        VKRequest.clearResponses();
    }

    @Test
    public void getFriendsPagesThroughTheFriendsAndALimitOver500StartsNothing() throws Exception {
        GraphRequest.setResponse("me/friends", FRIENDS);
        // The first call, with true as its last argument, returns the first page; the repeated
        // call with false returns the next page.
        game.run("com.games.sdk.SdkPlatform.getFriends 2 true true");
        assertEquals(Arrays.asList("f1", "f2"), ids(lastCallback("fbFriendsListCallback -1 1100")));
        game.run("com.games.sdk.SdkPlatform.getFriends 2 true false");
        assertEquals(Arrays.asList("f3", "f4"), ids(lastCallback("fbFriendsListCallback -1 1100")));

        // Earlier callbacks are already in the log, so the count is compared rather than checked
        // for emptiness.
        int before = callbacks("fbFriendsListCallback").size();
        // A limit of 501 exceeds 500, so no callback is logged and MainActivity stays on top.
        game.run("com.games.sdk.SdkPlatform.getFriends 501 true true");
        assertEquals(before, callbacks("fbFriendsListCallback").size());
        assertTrue(game.host.top() instanceof MainActivity);
    }

    @Test
    public void getInvitableFriendsReportsTheInvitableList() throws Exception {
        GraphRequest.setResponse("me/invitable_friends", "{\"data\":[{\"id\":\"i1\",\"name\":\"Gil\"}]}");
        game.run("com.games.sdk.SdkPlatform.getInvitableFriends 10 true true");
        assertEquals(Arrays.asList("i1"), ids(lastCallback("fbFriendsListCallback -1 1101")));
    }

    @Test
    public void setAppRequestSendsTheGiftAndReportsTheRequestId() throws Exception {
        GameRequestDialog.outcome = GameRequestDialog.Outcome.SUCCESS;
        GameRequestDialog.requestId = "req-9";
        GameRequestDialog.shown.clear();
        // The finally block puts the outcome back to CANCEL even if the call throws.
        try {
            game.run("com.games.sdk.SdkPlatform.setAppRequest 2 gift-1 f1,f2 \"Take this\"");
        } finally {
            GameRequestDialog.outcome = GameRequestDialog.Outcome.CANCEL;
        }
        // The logged callback ends with the request id that the dialog returned.
        assertEquals("fbRequestCallback -1 2 req-9", lastCallback("fbRequestCallback"));
        GameRequestContent sent = GameRequestDialog.shown.get(0);
        // The comma-separated list f1,f2 becomes two recipients.
        assertEquals(Arrays.asList("f1", "f2"), sent.getRecipients());
        assertEquals(GameRequestContent.ActionType.SEND, sent.getActionType());
        assertEquals("gift-1", sent.getObjectId());
        assertEquals("Take this", sent.getMessage());
    }

    @Test
    public void getFriendsByVKReportsTheVKFriends() throws Exception {
        String answer = "{\"response\":{\"count\":1,\"items\":[{\"id\":5,\"first_name\":\"Ivan\"}]}}";
        VKRequest.setResponse("apps.getFriendsList", answer);
        game.run("com.games.sdk.SdkPlatform.getFriendsByVK invite 10 0");
        // The VK response is passed through verbatim, followed by a trailing space.
        assertEquals("vkFriendsListCallback -1 invite " + answer + " ", lastCallback("vkFriendsListCallback"));
        assertTrue(VKRequest.sent.get(0).startsWith("apps.getFriendsList"));
        assertTrue(game.host.top() instanceof MainActivity);
    }

    @Test
    public void sendMessageByVKSendsTheMessageToEachUidAndCloses() throws Exception {
        VKRequest.setResponse("apps.sendRequest", "{\"response\":1}");
        game.run("com.games.sdk.SdkPlatform.sendMessageByVK \"Come play\" 5 6");
        // One apps.sendRequest per uid, in argument order, each with the text, that user_id and
        // type=request.
        assertEquals(Arrays.asList("apps.sendRequest {text=Come play, user_id=5, type=request}",
                "apps.sendRequest {text=Come play, user_id=6, type=request}"), VKRequest.sent);
        assertTrue(lastCallback("vkFriendsListCallback").startsWith("vkFriendsListCallback -1 request"));
        assertTrue(game.host.top() instanceof MainActivity);
    }

    private static List<String> callbacks(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OasisInterfaceImpl")) {
            if (item.msg.startsWith(prefix)) lines.add(item.msg);
        }
        return lines;
    }

    private static String lastCallback(String prefix) {
        List<String> lines = callbacks(prefix);
        assertFalse("no " + prefix, lines.isEmpty());
        // Returns the newest matching line, so repeated calls check the latest result.
        return lines.get(lines.size() - 1);
    }

    /** The friends' ids in a logged page, in order. */
    private static List<String> ids(String line) {
        List<String> ids = new ArrayList<>();
        // Each id= match captures the following word characters, so ids come back in the order
        // they appear in the line.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("id=(\\w+)").matcher(line);
        while (m.find()) ids.add(m.group(1));
        return ids;
    }
}
