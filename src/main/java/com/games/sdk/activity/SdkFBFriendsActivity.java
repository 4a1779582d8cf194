/*
 * Loads one page of the user's Facebook friends or invitable friends and hands it to the game,
 * signing the user in first when there is no Facebook session. onCreate reads the paging options
 * from the intent, shows the wait screen, and then calls request either at once or once the login
 * helper reports success. request builds a Graph API GET whose paging cursor comes from the static
 * cursors map. toPage turns the reply into an FBPageInfo and stores the new cursors, and
 * finishWith hides the wait screen, calls both game callbacks and closes the page. A login cancel
 * or error also ends in finishWith, with no page.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.activity.helper.FacebookLoginHelper;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;
import com.games.sdk.vo.FBPageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * SdkPlatform.getFriends / getInvitableFriends: one page of the user's Facebook friends (request
 * code 1100) or invitable friends (1101), "limit" per page; "type" true pages forward, false
 * back; "fromBegin" starts over. The page goes to the game's fbFriendsListCallback.
 */
public class SdkFBFriendsActivity extends SdkBaseActivity {

    public static final String TAG = "SdkFBFriendsActivity";

    /** The paging cursors of the last page of each list, by request code. */
    static final Map<Integer, String[]> cursors = new HashMap<Integer, String[]>();

    /**
     * Page size sent as the Graph "limit" parameter; an intent without "limit" gives 0, which is
     * sent as "0".
     */
    int limit;
    /**
     * True pages with the stored after cursor, false with the stored before cursor; it defaults to
     * true.
     */
    boolean next;
    boolean fromBegin;
    /**
     * Chooses the Graph path and the slot in cursors, and is passed back to both callbacks; it
     * defaults to the friends code.
     */
    int requestCode;
    FacebookLoginHelper loginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        limit = in.getIntExtra("limit", 0);
        next = in.getBooleanExtra("type", true);
        fromBegin = in.getBooleanExtra("fromBegin", false);
        requestCode = in.getIntExtra("requestCode", SdkPlatformConstant.REQUEST_CODE_FACEBOOK_GETFRIENDS);
        setWaitScreen(true);

        loginHelper = new FacebookLoginHelper(this);
        // When a session already exists the request goes out at once and no login listener is set.
        if (loginHelper.isLoggedIn(this)) {
            request();
            return;
        }
        loginHelper.setLoginListener(new FacebookLoginHelper.FacebookLoginListener() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                request();
            }

            @Override
            public void onCancel() {
                finishWith(SdkPlatformConstant.RESULT_CANCEL, null);
            }

            @Override
            public void onError(FacebookException exception) {
                finishWith(SdkPlatformConstant.RESULT_FAIL, null);
            }
        });
        // Login starts only after the listener is in place, so its outcome reaches request or
        // finishWith.
        loginHelper.login(this);
    }

    private void request() {
        String path = requestCode == SdkPlatformConstant.REQUEST_CODE_FACEBOOK_GETINVITABLEFRIENDS
                ? "/me/invitable_friends" : "/me/friends";
        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture");
        params.putString("limit", String.valueOf(limit));
        // Example: after a page whose cursors were before "A" and after "B", the map holds
        // {"A","B"}, so next true sends after=B and false sends before=A. fromBegin drops the
        // stored pair and sends neither, so the first page comes back.
        String[] cursor = cursors.get(requestCode);
        if (fromBegin) {
            cursors.remove(requestCode);
        } else if (cursor != null) {
            if (next && cursor[1] != null) {
                params.putString("after", cursor[1]);
            } else if (!next && cursor[0] != null) {
                params.putString("before", cursor[0]);
            }
        }
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), path, params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // A reply with no error but no JSON body is also treated as a failure.
                        if (response.getError() != null || response.getJSONObject() == null) {
                            SdkUtils.logError(TAG, "friends: " + response.getError());
                            finishWith(SdkPlatformConstant.RESULT_FAIL, null);
                            return;
                        }
                        finishWith(SdkPlatformConstant.RESULT_SUCCESS, toPage(response.getJSONObject()));
                    }
                });
        request.executeAsync();
    }

    private FBPageInfo toPage(JSONObject json) {
        FBPageInfo page = new FBPageInfo();
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject f = data.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (f == null) {
                    continue;
                }
                Map<String, String> friend = new HashMap<String, String>();
                friend.put("id", f.optString("id"));
                friend.put("name", f.optString("name"));
                JSONObject picture = f.optJSONObject("picture");
                JSONObject pictureData = picture == null ? null : picture.optJSONObject("data");
                // A picture given as an object with "data" yields its url; otherwise the raw
                // "picture" value is read as a string, which is empty when absent.
                friend.put("picture", pictureData == null ? f.optString("picture") : pictureData.optString("url"));
                page.data.add(friend);
            }
        }
        JSONObject paging = json.optJSONObject("paging");
        if (paging != null) {
            // previous and next stay null when the reply has no such link.
            page.previous = paging.optString("previous", null);
            page.next = paging.optString("next", null);
            JSONObject c = paging.optJSONObject("cursors");
            // When the reply carries no cursors, the previous pair stays in the map, so the next
            // call pages from that older position.
            if (c != null) {
                cursors.put(requestCode, new String[]{c.optString("before", null), c.optString("after", null)});
            }
        }
        return page;
    }

    private void finishWith(int result, FBPageInfo page) {
        // Order: the wait screen is hidden, then the game's platformInterface callback runs when
        // one is set, then SdkUtils2.callbackFbFriends, then the page closes.
        setWaitScreen(false);
        if (SdkGlobals.platformInterface != null) {
            SdkGlobals.platformInterface.fbFriendsListCallback(result, requestCode, page);
        }
        SdkUtils2.callbackFbFriends(requestCode, result, page);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the login helper so a login started in onCreate can complete;
        // requestCode here is the activity result's code, not the field.
        if (loginHelper != null) {
            loginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
