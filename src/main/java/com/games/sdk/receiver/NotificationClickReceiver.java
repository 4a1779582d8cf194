/*
 * Brings the app forward when a notification is tapped. It reads the paused task id from the
 * intent and tries to move an existing task of this package to the front. It launches the app
 * fresh only when no such task was moved and the id is 0.
 */
package com.games.sdk.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class NotificationClickReceiver extends BroadcastReceiver {
	int pausedTaskId;
	ActivityManager activityManager;
	
  @Override
  public void onReceive(Context context, Intent intent) {
  	
  	// A missing extra yields 0, which the fallback below treats as the game not being in the
  	// background.
  	pausedTaskId = intent.getIntExtra("paused_taskid", 0);
  	
  	bringAppToFront(context);
  }
  
  public void bringAppToFront(Context context){
		Log.e("taskId", pausedTaskId + "");
		
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
			// On API 21 and above, the first task whose base intent belongs to this package is
			// moved to the front, and the method returns before the launch fallback.
			for (ActivityManager.AppTask task : tasks) {
				if (packageName.equals(task.getTaskInfo().baseIntent.getComponent().getPackageName())) {
					task.moveToFront();
					return;
				}
			}
		}
		
		if (pausedTaskId == 0) { // 如果游戏不在后台，则启动游戏
			Intent LaunchIntent = pm.getLaunchIntentForPackage(packageName);
			// NEW_TASK is needed because the activity is started from a receiver context rather
			// than from an activity.
			LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(LaunchIntent);
		}
	}
}
