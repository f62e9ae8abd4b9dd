/*
 * Robolectric tests of the scheduler plug-in, driven through UnityWrapper the way a game script
 * drives it. Before each test a fresh activity is given to both UnityPlayer and the wrapper. Tests
 * then register notifications and check the one alarm left in the shadow AlarmManager: its type,
 * its trigger to the second and its repeat interval. Delivery is simulated by handing the alarm's
 * saved intent to a new SampleAlarmReceiver and reading the service it starts. The service, boot
 * receiver, cancelling and preference helpers are checked against the notification manager, wake
 * lock, package manager and activity preferences.
 */
package com.android.unity.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.calmedex.super_.agent.war.escape.resources.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

	Application app = RuntimeEnvironment.getApplication();
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	Activity activity;
	/**
	 * startGame sets the activity and listener name on the wrapper before every test, so no test
	 * relies on what an earlier one left there.
	 */
	UnityWrapper wrapper = UnityWrapper.instance();

	@Before
	public void startGame() {
		// setup() takes the activity through create, start and resume, so the wrapper gets a live
		// activity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// registerBeforeActivityIsGivenUsesUnitysActivity expects the wrapper to fall back to this
		// activity.
		UnityPlayer.currentActivity = activity;
		wrapper.SetActivityContext(activity);
		wrapper.SetUnityCallbackListenerName("Listener");
	}

	// The trigger to the second: a daily alarm keeps the milliseconds of the moment it is set.
	void assertAlarm(int type, long trigger, long interval) {
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Exactly one alarm: each registration is expected to replace the previous alarm, not add
		// a second one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(type, alarm.getType());
		// Integer division drops the milliseconds, so 15482 ms and 15000 ms both compare as 15.
		assertEquals(trigger / 1000, alarm.getTriggerAtMs() / 1000);
		assertEquals(interval, alarm.getIntervalMs());
	}

	// Android makes a receiver of its own for each broadcast.
	Intent deliverAlarm() {
		// The PendingIntent is unwrapped to the Intent it was built from, which is what Android
		// would deliver.
		new SampleAlarmReceiver().onReceive(app, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
		// Null if the receiver started no service.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void dailyAlarmAtTodaysTimeOfDay() {
		// The expected trigger is today's 09:30:15 even when that moment has already passed.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 9);
		today.set(Calendar.MINUTE, 30);
		today.set(Calendar.SECOND, 15);
		wrapper.registerNotification(9, 30, 15, AlarmManager.INTERVAL_DAY, true);
		assertAlarm(AlarmManager.RTC_WAKEUP, today.getTimeInMillis(), AlarmManager.INTERVAL_DAY);

		// Without repeat, the daily time still gives one RTC alarm, now with interval 0.
		wrapper.registerNotification(9, 30, 15, AlarmManager.INTERVAL_DAY, false);
		assertAlarm(AlarmManager.RTC_WAKEUP, today.getTimeInMillis(), 0);
	}

	@Test
	public void fixedIntervalAlarmsFromNow() {
		// A 1000 ms interval is expected to set no alarm at all.
		wrapper.registerNotification(0, 0, 0, 1000, true);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// The device has been up for a day.
		SystemClock.sleep(AlarmManager.INTERVAL_DAY);
		// Fixed intervals count from boot, so the trigger is the current elapsed time, a day in,
		// plus one hour.
		wrapper.registerNotification(0, 0, 0, AlarmManager.INTERVAL_HOUR, true);
		assertAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR);

		wrapper.registerNotification(0, 0, 0, AlarmManager.INTERVAL_HALF_DAY, false);
		assertAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, 0);
	}

	@Test
	public void alarmAfterSeconds() {
		// With an hour interval the seconds count is expected to set nothing; only
		// INTERVAL_AFTER_SECONDS uses it.
		wrapper.registerNotification(0, 0, 0, AlarmManager.INTERVAL_HOUR, 30, false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		wrapper.registerNotification(0, 0, 0, UnityWrapper.INTERVAL_AFTER_SECONDS, 30, false);
		// 30 seconds become 30000 ms after the current elapsed time, with no repeat.
		assertAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, 0);

		// 30 days: past what an int holds in milliseconds.
		wrapper.registerNotification(0, 0, 0, UnityWrapper.INTERVAL_AFTER_SECONDS, 2592000, true);
		// 2592000 × 1000 = 2592000000, above Integer.MAX_VALUE (2147483647), so the expected value
		// is written as a long.
		assertAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2592000000L, 2592000000L);
	}

	@Test
	public void registerBeforeActivityIsGivenUsesUnitysActivity() {
		// With no activity given, the wrapper is expected to take UnityPlayer.currentActivity, set
		// in startGame.
		wrapper.SetActivityContext(null);
		wrapper.registerNotification(0, 0, 0, AlarmManager.INTERVAL_HOUR, false);
		assertEquals(activity, wrapper.getActivity());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void alarmTellsGameOnlyWhileItsActivityIsCurrent() {
		wrapper.registerNotification(0, 0, 0, AlarmManager.INTERVAL_HOUR, false);
		Intent service = deliverAlarm();
		assertEquals(SampleSchedulingService.class.getName(), service.getComponent().getClassName());
		// The receiver is expected to start SampleSchedulingService while holding a wake lock.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("UnitySendMessage Listener.onNotificationReveived(*** Unity Notify *** )",
				ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

		// Another activity is now current, so this delivery must send the game no message.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		deliverAlarm();
		UnityPlayer.currentActivity = null;
		wrapper.SetActivityContext(null);
		deliverAlarm();
		// Neither the second nor the third delivery logged a message, so the count stays at one.
		assertEquals(1, ShadowLog.getLogsForTag("UnityPlayer").size());
	}

	@Test
	public void serviceShowsNotificationAndReleasesWakeLock() {
		wrapper.registerNotification(0, 0, 0, UnityWrapper.INTERVAL_AFTER_SECONDS, 30, false);
		Intent service = deliverAlarm();
		// create() does not hand over the intent, so onHandleIntent is called on the one the
		// receiver started.
		Robolectric.buildService(SampleSchedulingService.class, service).create().get().onHandleIntent(service);

		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Hello... ! Alarm is Received", posted.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
		// The service is expected to release the wake lock once the notification is posted.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void bootSetsLastAlarmAgain() {
		wrapper.registerNotification(0, 0, 0, UnityWrapper.INTERVAL_AFTER_SECONDS, 90, true);
		wrapper.registerNotification(7, 0, 0, AlarmManager.INTERVAL_DAY, true);
		// getNextScheduledAlarm removes the daily alarm from the shadow list, so afterwards only
		// the alarm restored by boot remains and assertAlarm's count of one holds.
		ScheduledAlarm daily = alarms.getNextScheduledAlarm();
		new SampleBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertAlarm(daily.getType(), daily.getTriggerAtMs(), daily.getIntervalMs());

		// A seconds-based alarm is now the last one, and boot must restore it with the same type,
		// trigger and interval.
		wrapper.registerNotification(0, 0, 0, UnityWrapper.INTERVAL_AFTER_SECONDS, 90, true);
		ScheduledAlarm afterSeconds = alarms.getNextScheduledAlarm();
		new SampleBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertAlarm(afterSeconds.getType(), afterSeconds.getTriggerAtMs(), afterSeconds.getIntervalMs());
	}

	@Test
	public void cancelRemovesAlarmAndDisablesBootReceiver() {
		ComponentName boot = new ComponentName(app, SampleBootReceiver.class);
		wrapper.registerNotification(0, 0, 0, AlarmManager.INTERVAL_HOUR, true);
		// Registering is expected to enable the boot receiver, and cancelling to disable it again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

		wrapper.alarm.cancelAlarm(activity);
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));

		// After the game restarts, its new receiver cancels the alarm set before.
		wrapper.registerNotification(0, 0, 0, AlarmManager.INTERVAL_HOUR, true);
		// A new receiver instance must still find and cancel the alarm, so cancelling cannot
		// depend on state held by the instance that set it.
		new SampleAlarmReceiver().cancelAlarm(activity);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void gamePreferences() {
		wrapper.alarm.SavePreferences("level", 7);
		wrapper.alarm.SavePreferences("name", "Ann");
		// Values are written to the activity's own private preferences.
		assertEquals(7, activity.getPreferences(Context.MODE_PRIVATE).getInt("level", 0));
		assertEquals(7, wrapper.alarm.GetPrefences("level", 0));
		assertEquals("Ann", wrapper.alarm.GetPrefences("name", "none"));
		// A missing key gives back the default passed in, keeping its type.
		assertEquals(3, wrapper.alarm.GetPrefences("missing", 3));
		assertEquals("none", wrapper.alarm.GetPrefences("missing", "none"));
	}
}
