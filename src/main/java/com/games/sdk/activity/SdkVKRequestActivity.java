/*
 * Runs one of two VK API calls, chosen by the from_type extra: 1 sends app requests through
 * apps.sendRequest, and 2 fetches the friends list through apps.getFriendsList. onCreate reads the
 * matching extras in init. It calls performRequest directly when the VK token is valid; otherwise
 * it first starts SdkLoginByVK with code 65000 and continues from onActivityResult. Results go to
 * SdkGlobals.platformInterface.vkFriendsListCallback along with the request type. The status is -1
 * for success, 0 for failure, and 4 when login fails or is cancelled on the friends-list path.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * 好友邀请 、获取好友列表
 */

public class SdkVKRequestActivity extends SdkBaseActivity {
    private final int TYPE_SEND_REQUEST = 1;
    private final int TYPE_FRIENDS_LIST = 2;

    /**
     * Values 1 and 2 select a flow. Any other value reads no extras, and performRequest then only
     * turns on the wait screen.
     */
    int fromType;

    String text, user_id, requestType;
    /**
     * Paging for the friends list, defaulting to 5000 and 0 when the extras are absent. The
     * send-request flow does not use these.
     */
    int count, offset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //from type : send request or get friends list

        fromType = getIntent().getIntExtra("from_type", 0);
        init();

        VKAccessToken vkToken = VKAccessToken.currentToken();
        if (vkToken == null || vkToken.isExpired()) {
            Intent intent = new Intent();
            intent.setClass(SdkVKRequestActivity.this, SdkLoginByVK.class);
            startActivityForResult(intent, 65000);
        } else {
            performRequest();
        }
    }

    private void init() {
        if (fromType == TYPE_SEND_REQUEST) {
            text = getIntent().getStringExtra("text");
            user_id = getIntent().getStringExtra("user_id");
            requestType = getIntent().getStringExtra("request_type");
        } else if (fromType == TYPE_FRIENDS_LIST) {
            count = getIntent().getIntExtra("friend_count", 5000);
            offset = getIntent().getIntExtra("friend_offset", 0);
            requestType = getIntent().getStringExtra("request_type");
        }
    }

    private void performRequest() {
        // The wait screen stays up until a request callback finishes the activity.
        setWaitScreen(true);
        if (fromType == TYPE_SEND_REQUEST) {
            sendAppRequest();
        } else if (fromType == TYPE_FRIENDS_LIST) {
            requestFriendsList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 65000) {
            if (resultCode == RESULT_OK) {
                performRequest();
            } else if (resultCode == 2) {
                if (SdkGlobals.platformInterface != null) {
                    if (fromType == TYPE_SEND_REQUEST) {
                        sendAppRequest();
                    } else if (fromType == TYPE_FRIENDS_LIST) {
                        SdkGlobals.platformInterface.vkFriendsListCallback(4, "", requestType, "用户取消VK登录操作，无法继续");
                    }
                }
                finish();
            } else {
                if (SdkGlobals.platformInterface != null) {
                    if (fromType == TYPE_SEND_REQUEST) {
                        sendAppRequest();
                    } else if (fromType == TYPE_FRIENDS_LIST) {
                        SdkGlobals.platformInterface.vkFriendsListCallback(4, "", requestType, "VK登录失败，无法继续");
                    }
                }
                finish();
            }
        }
    }


    private void requestFriendsList() {
        VKParameters params = new VKParameters();
        params.put("extended", 1);
        params.put("count", count);
        params.put("offset", offset);
        // The type extra is passed through unchanged as VK's type parameter. The same requestType
        // is echoed in every callback so the game can match the answer.
        params.put("type", requestType);
        params.put("fields", "id,first_name,last_name,is_closed");
        new VKRequest("apps.getFriendsList", params).executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                SdkUtils.logDebug("vk-friends-list", response.responseString);

                if (SdkGlobals.platformInterface != null) {
                    // The response goes to the game as VK's unparsed response string.
                    SdkGlobals.platformInterface.vkFriendsListCallback(-1, response.responseString, requestType, "");
                }
                finish();
            }

            @Override
            public void onError(VKError error) {
                SdkUtils.logDebug("vk-friends-list", (error.apiError != null ? error.apiError.errorMessage : null) + " - " + error.errorCode + " - " + error.errorMessage + " - " + error.errorReason);

                if (SdkGlobals.platformInterface != null) {
                    SdkGlobals.platformInterface.vkFriendsListCallback(0, "", requestType, error.apiError != null ? error.apiError.errorMessage : "VK报错了，无法获取好友");
                }
                finish();
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                // One failed attempt is reported as a network failure with status 0 and ends the
                // activity at once, without waiting for later attempts.
                SdkUtils.logDebug("vk-friends-list", "");

                if (SdkGlobals.platformInterface != null) {
                    SdkGlobals.platformInterface.vkFriendsListCallback(0, "", requestType, "可能因为网络原因，无法获取好友");
                }
                finish();
            }
        });
    }

    /**
     * Sends the request to each receiver in user_id (comma-separated); once every one has answered,
     * the game hears the last answer (-1 when all were sent) and the screen closes.
     */
    private void sendAppRequest() {
        // Example: "11, 22" splits into "11" and " 22", which are trimmed below, giving two
        // requests. An empty but non-null user_id still splits into one empty receiver, so only
        // null reaches the no-receiver branch.
        final String[] receivers = user_id == null ? new String[0] : user_id.split(",");
        // One-element arrays let the anonymous listeners change the shared pending count and
        // failure flag. pending starts at the number of receivers.
        final int[] pending = {receivers.length};
        final boolean[] failed = {false};
        if (receivers.length == 0) {
            SdkGlobals.platformInterface.vkFriendsListCallback(0, "", requestType, "no receiver");
            finish();
            return;
        }
        for (String receiver : receivers) {
            VKParameters requestParams = new VKParameters();
            requestParams.put("text", text);
            requestParams.put("user_id", receiver.trim());
            requestParams.put("type", requestType);

            new VKRequest("apps.sendRequest", requestParams).executeWithListener(new VKRequest.VKRequestListener() {

                @Override
                public void onComplete(VKResponse response) {
                    SdkUtils.logDebug("vk-send-request", response.responseString);
                    // The last answer to arrive sends the callback: -1 only if no earlier request
                    // failed, otherwise 0, still with this response's string. Example with two
                    // receivers: the first fails (failed=true, pending 1), the second succeeds
                    // (pending 0), and status 0 is sent.
                    if (--pending[0] == 0) {
                        SdkGlobals.platformInterface.vkFriendsListCallback(failed[0] ? 0 : -1, response.responseString, requestType, "");
                        finish();
                    }
                }

                @Override
                public void onError(VKError error) {
                    String msg = (error.apiError != null ? error.apiError.errorMessage : null) + " - " + error.errorCode + " - " + error.errorMessage + " - " + error.errorReason;
                    SdkUtils.logDebug("vk-send-request", msg);
                    failed[0] = true;
                    // When the final answer is an error, it reports status 0 with this request's
                    // error text, whatever the earlier results were.
                    if (--pending[0] == 0) {
                        SdkGlobals.platformInterface.vkFriendsListCallback(0, "", requestType, msg);
                        finish();
                    }
                }

                @Override
                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    // Failed attempts only log and do not lower pending; only onComplete and
                    // onError move the counter toward 0.
                    SdkUtils.logDebug("vk-send-request", "");
                }
            });
        }
    }
}
