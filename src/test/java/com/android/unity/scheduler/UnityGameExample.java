/*
 * Walks one notification from a game script's calls to the posted notification, printing each step
 * to standard output. With auto-scheduling on, the shadow AlarmManager fires the alarm by itself
 * once the main looper's clock reaches its trigger, while SchedulerTest hands the intent to the
 * receiver by hand. The started service is then built and its onHandleIntent called directly, and
 * the first notification in the notification manager is read back and printed.
 */
package com.android.unity.scheduler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// The start: plays the Unity game's part (its player and one script) and prints what happens.
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void game() {
		// ShadowLog output, including the UnityPlayer message, goes to the console.
		ShadowLog.stream = System.out;
		// Lets idleFor fire the alarm at its trigger time.
		ShadowAlarmManager.setAutoSchedule(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		// What a game script does.
		UnityWrapper wrapper = UnityWrapper.instance();
		wrapper.SetActivityContext(activity);
		wrapper.SetUnityCallbackListenerName("NotificationListener");
		wrapper.registerNotification(0, 0, 0, UnityWrapper.INTERVAL_AFTER_SECONDS, 30, false);

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		// The due time is the trigger minus the current elapsed time, so a 30-second alarm prints
		// 30000 ms.
		System.out.println("Alarm set: type " + alarm.getType() + ", due in " + (alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime()) + " ms");

		// 30 seconds pass: Android delivers the alarm to SampleAlarmReceiver, which starts the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Null if the alarm has not fired, in which case the next line throws.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println("Service started: " + started.getComponent().getClassName());
		// create() does not deliver the intent, so onHandleIntent is called by hand on the intent
		// the receiver started.
		Robolectric.buildService(SampleSchedulingService.class, started).create().get().onHandleIntent(started);

		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification is the one whose text is printed.
		Notification posted = shadowOf(notificationManager).getAllNotifications().get(0);
		System.out.println("Notification posted: " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
