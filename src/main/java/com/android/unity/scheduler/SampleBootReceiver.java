/*
 * Restores the last alarm after the device boots by reading the hour, minute, second, interval and
 * repeat flag from the "AlarmManager" preferences and passing them back to the wrapper's alarm.
 */
package com.android.unity.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class SampleBootReceiver extends BroadcastReceiver {
	
	// A reboot clears every alarm: set again the last one that setAlarm kept.
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other broadcast reaching this receiver does nothing.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			SharedPreferences last = context.getSharedPreferences("AlarmManager", Context.MODE_PRIVATE);
			// Missing keys read as zero, so with nothing stored the call gets 0:00:00, interval 0
			// and no repeat.
			int h = last.getInt("h", 0), m = last.getInt("m", 0), s = last.getInt("s", 0);
			long interval = last.getLong("interval", 0);
			boolean isRepeating = last.getBoolean("isRepeating", false);
			
			// Only a stored intervalValue selects the overload that takes it.
			if (last.contains("intervalValue"))
				UnityWrapper.instance().alarm.setAlarm(context, h, m, s, interval, last.getInt("intervalValue", 0), isRepeating);
			else
				UnityWrapper.instance().alarm.setAlarm(context, h, m, s, interval, isRepeating);
		}
	}
}
