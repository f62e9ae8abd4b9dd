/*
 * Runs on the IntentService worker thread when an alarm is delivered: logs the "extra1" text,
 * posts it as a notification titled with the app's label, then releases the wake lock held for the
 * delivery.
 */
package com.android.unity.scheduler;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calmedex.super_.agent.war.escape.resources.R;

public class SampleSchedulingService extends IntentService {
	
	public SampleSchedulingService() {
		// The name labels the service's worker thread.
		super("SchedulingService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String msg = intent.getStringExtra("extra1");
		Log.i("AlarmManager", "SampleSchedulingService: " + msg);
		
		NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(msg)
				.build();
		// With the fixed id 1, each new alarm's notification replaces the previous one instead of
		// adding another.
		notificationMgr.notify(1, notification);
		
		// Release the wake lock that SampleAlarmReceiver took with startWakefulService.
		SampleAlarmReceiver.completeWakefulIntent(intent);
	}
}
