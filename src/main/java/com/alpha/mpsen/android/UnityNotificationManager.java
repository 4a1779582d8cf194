/*
 * Schedules, cancels and shows local notifications for the game. SetNotification packs the display
 * settings into extras of a broadcast aimed at this receiver, arms an RTC_WAKEUP alarm with it and
 * records the id in the "unity_notifications" preferences. CancelAllNotifications walks the
 * recorded ids to cancel those alarms, and onReceive later rebuilds the notification from the
 * extras. Scheduling and cancelling both build their PendingIntent through pending(), with the id
 * as request code and this class as target; that is what lets a cancel match its alarm.
 */
package com.alpha.mpsen.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Local notifications the game schedules: an alarm fires this receiver (declared in the manifest)
 * after the delay, which shows the notification; tapping it brings the game back (NotificationClickReceiver).
 */
public class UnityNotificationManager extends BroadcastReceiver {
    /**
     * This preferences file holds the set of ids scheduled through SetNotification.
     */
    private static final String STORE = "unity_notifications";
    private static final String KEY_IDS = "ids";

    /**
     * sound, vibrate and lights count as on only when they equal 1. A null channel becomes
     * "default".
     */
    public static void SetNotification(int id, long delayMs, String title, String message, String ticker,
                                       int sound, String soundName, int vibrate, int lights,
                                       String largeIconResource, String smallIconResource, int bgColor,
                                       String bundle, String channel, List<?> actions) {
        Context context = GlobalApplication.GetInstance();
        Intent intent = new Intent(context, UnityNotificationManager.class)
                .putExtra("id", id).putExtra("title", title).putExtra("message", message)
                .putExtra("ticker", ticker).putExtra("sound", sound == 1).putExtra("vibrate", vibrate == 1)
                .putExtra("lights", lights == 1).putExtra("l_icon", largeIconResource)
                .putExtra("s_icon", smallIconResource).putExtra("color", bgColor)
                .putExtra("channel", channel == null ? "default" : channel);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The delay is relative to the wall clock; RTC_WAKEUP wakes the device when it fires.
        // Example: 60000 fires one minute from now. Reusing an id replaces the earlier alarm and
        // its extras, because the PendingIntent matches and FLAG_UPDATE_CURRENT applies.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pending(context, id, intent));
        SharedPreferences sp = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so it is copied first. Adding the
        // same id twice keeps it once.
        Set<String> ids = new HashSet<>(sp.getStringSet(KEY_IDS, new HashSet<String>()));
        ids.add(String.valueOf(id));
        sp.edit().putStringSet(KEY_IDS, ids).apply();
    }

    /** Cancels every scheduled notification that has not fired yet. */
    public static void CancelAllNotifications() {
        Context context = GlobalApplication.GetInstance();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences sp = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        for (String id : sp.getStringSet(KEY_IDS, new HashSet<String>())) {
            // Ids are stored as decimal strings and are parsed back into the request code used
            // when scheduling.
            int n = Integer.parseInt(id);
            // A bare intent is enough here, because PendingIntent matching ignores extras.
            am.cancel(pending(context, n, new Intent(context, UnityNotificationManager.class)));
        }
        // Ids are never removed when an alarm fires; they stay in the set until this call clears
        // them.
        sp.edit().remove(KEY_IDS).apply();
    }

    /** Removes the notifications on show. */
    public static void ClearShowingNotifications() {
        // cancelAll removes every notification this app is showing, not only the ones scheduled
        // here.
        Context context = GlobalApplication.GetInstance();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private static PendingIntent pending(Context context, int id, Intent intent) {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = intent.getStringExtra("channel");
        // Notification channels exist only from API 26. Creating a channel that already exists
        // keeps its settings, so doing it on every alarm does not reset user choices.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Tapping the notification broadcasts to the SDK's NotificationClickReceiver.
        Intent open = new Intent(context, com.games.sdk.receiver.NotificationClickReceiver.class);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        builder.setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setTicker(intent.getStringExtra("ticker"))
                .setAutoCancel(true)
                .setSmallIcon(icon(context, intent.getStringExtra("s_icon")));
        int large = icon(context, intent.getStringExtra("l_icon"));
        // icon() falls back to the default app icon, so a large icon is decoded only when a real
        // resource was found.
        if (large != android.R.drawable.sym_def_app_icon) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large));
        }
        // Request code 0 with the same intent means all notifications share one click
        // PendingIntent.
        builder.setContentIntent(PendingIntent.getBroadcast(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // The defaults are built as a bitmask. Example: sound and lights on with vibrate off gives
        // DEFAULT_SOUND|DEFAULT_LIGHTS.
        int defaults = 0;
        if (intent.getBooleanExtra("sound", false)) defaults |= Notification.DEFAULT_SOUND;
        if (intent.getBooleanExtra("vibrate", false)) defaults |= Notification.DEFAULT_VIBRATE;
        if (intent.getBooleanExtra("lights", false)) defaults |= Notification.DEFAULT_LIGHTS;
        builder.setDefaults(defaults);
        // The scheduled id doubles as the notification id, so a later notification with the same
        // id replaces the one shown.
        nm.notify(intent.getIntExtra("id", 0), builder.build());
    }

    /**
     * Looks the name up as a drawable first, then as a mipmap in the app package; a null name or a
     * miss gives sym_def_app_icon. Example: "ic_notify" present only as a mipmap gets 0 from the
     * drawable lookup, then the mipmap id.
     */
    private static int icon(Context context, String name) {
        int id = name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0 && name != null) {
            id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        }
        return id == 0 ? android.R.drawable.sym_def_app_icon : id;
    }
}
