/*
 * Registers the Firebase push token after it changes. Each intent is handled on the IntentService
 * worker thread. A token in the "newToken" extra is used directly; otherwise the current token is
 * requested from FirebaseInstanceId and handled in the completion listener. sendTokenToServer
 * gives the token to the game, then subscribes through AccountService unless the stored value
 * already matches this token. On Android O and later, the service runs in the foreground with a
 * low-importance notification.
 */
package com.games.sdk.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.CryptoUtil;
import com.games.sdk.base.utils.AppConfig;
import com.games.sdk.base.utils.SdkGlobals;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * 在Firebase Token变化后异步注册使用
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService () {
        super("RegIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later a notification must be posted on an existing channel, so the
        // channel is created before the notification passed to startForeground is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default", "Default Channel", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Without a NotificationManager the service skips foreground mode and still handles
            // intents.
            if (manager == null) {
                return;
            }

            manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, "default")
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();
            startForeground(101, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String firebaseToken = "";
        if (intent != null && intent.getExtras() != null) {
            firebaseToken = intent.getExtras().getString("newToken", "");
            SdkUtils.log("RegIntentService", "接收到的new token = " + firebaseToken);
            // An empty or absent extra falls through to asking Firebase for the current token.
            if (!TextUtils.isEmpty(firebaseToken)) {
                // 直接使用传来的Token订阅
                sendTokenToServer(firebaseToken);
                return;
            }
        }

        try {
            // The completion listener can fire after onHandleIntent has returned; an unsuccessful
            // task, or an exception while reading the token, is only logged.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                SdkUtils.log("RegIntentService", "getInstanceId failed. \n" + task.getException());
                                return;
                            }

                            try {
                                String firebaseToken = task.getResult().getToken();
                                SdkUtils.log("RegIntentService", "通过API获取token = " + firebaseToken);
                                sendTokenToServer(firebaseToken);
                            } catch (Exception e) {
                                SdkUtils.log("RegIntentService", "Failed to complete token refresh. " + (e.getMessage() != null ? e.getMessage() : ""));
                            }

                        }
                    });
        } catch (IllegalStateException e) {
             e.printStackTrace();
        }
    }

    /**
     * 将token回调给游戏，并在token有变化时订阅通知
     *
     * @param token The new token.
     */
    private void sendTokenToServer(String token) {
        if (TextUtils.isEmpty(token)) {
            SdkUtils.log("RegIntentService", "token is null, 不进行订阅");
            return;
        }

        // The game is told the token before the duplicate check, so it receives the token even
        // when the subscription is skipped.
        if (SdkGlobals.platformInterface != null) {
            SdkGlobals.platformInterface.deviceTokenCallback(token);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String old_endpointarn = preferences.getString("endpointarn_firebase", null);
        // The comparison value is a digest of the SDK version plus the app id, with the raw token
        // appended, so a change in any of the three produces a different value.
        String new_endpointarn = CryptoUtil.digest(SdkUtils.getSdkVersion()+ AppConfig.getInstance().appId) + token;

        // A missing or empty stored value never matches, so the subscription goes ahead; the match
        // ignores case.
        if (old_endpointarn != null && !TextUtils.isEmpty(old_endpointarn) &&
                old_endpointarn.equalsIgnoreCase(new_endpointarn))  {
            return;
        }

        // 不管是否登陆成功，都要注册通知
        AccountService.getInstance().subscribeFirebase(token, null);
    }
}
