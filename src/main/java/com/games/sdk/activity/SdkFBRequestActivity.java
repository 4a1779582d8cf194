/*
 * Sends a Facebook game request through GameRequestDialog and reports the outcome to the game.
 * onCreate reads the intent and builds GameRequestContent with the message, the recipients and,
 * for action types other than 1, an action type and an object id. It registers the dialog callback
 * on FacebookLoginHelper's shared callback manager and shows the dialog. Each dialog outcome goes
 * through finishWith, which calls both game callbacks and closes the page, while onActivityResult
 * hands results to the login helper.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.activity.helper.FacebookLoginHelper;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SdkPlatform.setAppRequest: a Facebook game request to the given friends (comma-separated
 * uids): actionType 1 an invite, 2 a gift (send) of objectID, anything else an ask for objectID.
 * The request id goes to the game's fbRequestCallback.
 */
public class SdkFBRequestActivity extends SdkBaseActivity {

    int actionType;
    FacebookLoginHelper loginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        // A missing actionType counts as 1, the invite, which sets neither an action type nor an
        // object id.
        actionType = in.getIntExtra("actionType", 1);
        String objectId = in.getStringExtra("objectID");
        String uids = in.getStringExtra("uids");
        String message = in.getStringExtra("message");

        loginHelper = new FacebookLoginHelper(this);
        GameRequestContent.Builder builder = new GameRequestContent.Builder().setMessage(message);
        if (!TextUtils.isEmpty(uids)) {
            List<String> recipients = new ArrayList<String>();
            // Example: "a, ,b " becomes the recipients [a, b], because blank entries left after
            // trimming are dropped.
            for (String uid : Arrays.asList(uids.split(","))) {
                if (!TextUtils.isEmpty(uid.trim())) {
                    recipients.add(uid.trim());
                }
            }
            builder.setRecipients(recipients);
        }
        if (actionType != 1) {
            // 2 maps to SEND; 0, 3 or any other value maps to ASKFOR.
            builder.setActionType(actionType == 2 ? GameRequestContent.ActionType.SEND : GameRequestContent.ActionType.ASKFOR);
            builder.setObjectId(objectId);
        }
        GameRequestDialog dialog = new GameRequestDialog(this);
        dialog.registerCallback(FacebookLoginHelper.getCallbackManager(), new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // On success the request id is passed on, or "" when the result is null; on error
                // the error message takes its place, and on cancel "".
                finishWith(SdkPlatformConstant.RESULT_SUCCESS, result == null ? "" : result.getRequestId());
            }

            @Override
            public void onCancel() {
                finishWith(SdkPlatformConstant.RESULT_CANCEL, "");
            }

            @Override
            public void onError(FacebookException error) {
                finishWith(SdkPlatformConstant.RESULT_FAIL, error == null ? "" : error.getMessage());
            }
        });
        dialog.show(builder.build());
    }

    /**
     * This page never shows the wait screen, so finishWith hides nothing before the callbacks.
     */
    private void finishWith(int result, String requestId) {
        if (SdkGlobals.platformInterface != null) {
            SdkGlobals.platformInterface.fbRequestCallback(result, actionType, requestId);
        }
        SdkUtils2.callbackFbRequest(actionType, result, requestId);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (loginHelper != null) {
            loginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
