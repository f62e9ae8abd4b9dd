/*
 * Schedules one app alarm through AlarmManager, stores its arguments, and handles it when it
 * fires. UnityWrapper creates one receiver and calls setAlarm. setAlarm rebuilds the shared
 * PendingIntent with setPendingIntent, writes the arguments to the "AlarmManager" preferences,
 * picks an alarm type from the interval, and enables SampleBootReceiver. cancelAlarm rebuilds the
 * same intent, cancels it and disables the boot receiver. When the alarm fires, onReceive notifies
 * the Unity object if the game's activity is current, then hands the extras to
 * SampleSchedulingService under a wake lock. Only setPendingIntent assigns alarmMgr and
 * alarmIntent, so it must run before they are used.
 */
package com.android.unity.scheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class SampleAlarmReceiver extends WakefulBroadcastReceiver {
    // The app's AlarmManager, which provides access to the system alarm services.
	
	private AlarmManager alarmMgr;
	
    // The pending intent that is triggered when the alarm fires.
    private PendingIntent alarmIntent;
    
    /**
     * Assigned by UnityWrapper.SetActivityContext and read by the preference methods through
     * getActivity; a freshly created instance starts with it null.
     */
    Activity mActivity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i("AlarmManager", "onReceive() WakefulBroadcastReceiver 1: "+context.getPackageName());
    	// extra1 is the string that setPendingIntent put on the alarm intent.
    	Log.i("AlarmManager", "onReceive() WakefulBroadcastReceiver 2: "+intent.getExtras().getString("extra1"));
    	
		// Compares by reference with the game's activity as UnityWrapper holds it; the target object
		// name stays null until SetUnityCallbackListenerName is called.
		if(isUnityActivity())
			UnitySendMessage(UnityWrapper.unit_send_message, "onNotificationReveived", "*** Unity Notify *** ");

		// Pass the WakefulBroadcastReceiver extras to the Service that holds the WakeLock.
        Intent service = new Intent(context, SampleSchedulingService.class);
        // Copies every extra of the alarm intent, extra1 included, onto the service intent.
        service.putExtras(intent);
        // startWakefulService takes a wake lock tied to the service intent, so the device does not
        // sleep between this method returning and the service starting.
        startWakefulService(context, service);
    }

    /**
     * Only INTERVAL_DAY uses wall-clock time from h, m and s; the shorter intervals ignore them
     * and count from now on the elapsed-time clock, so an hourly alarm set at 10:05 first fires
     * around 11:05. Any other interval value still stores the arguments and enables the boot
     * receiver, but schedules nothing.
     */
    public void setAlarm(Context context, int h, int m, int s, long interval, boolean isRepeating) {
    	setPendingIntent(context);
    	// Removes intervalValue so a value left by the seconds-based overload no longer sits
    	// beside these arguments.
    	keepAlarm(context, h, m, s, interval, isRepeating).remove("intervalValue").commit();
    	
    	Calendar calendar = setCalendar(h,m,s);
    	  
    	// Each branch compares against a platform constant, so the caller must pass one of these
    	// exact values.
    	if(interval == AlarmManager.INTERVAL_DAY) {
    		// If the time of day has already passed today, the first trigger lies in the
    		// past and fires at once.
    		if(isRepeating)
	    	    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    		else
    			alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
	    	Log.i("AlarmManager", "interval == AlarmManager.INTERVAL_DAY " + isRepeating);
    	}
    	else if(interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
    		// setInexactRepeating lets the system batch the alarm, so repeats may drift from exact
    		// 15-minute spacing; the one-shot set call uses the same first trigger time.
    		if(isRepeating)
    			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
    		else
    			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
    		Log.i("AlarmManager", "interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES " + isRepeating);
    	}
    	else if(interval == AlarmManager.INTERVAL_HALF_DAY) {
    		if(isRepeating)
    			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
    		else
    			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
    		Log.i("AlarmManager", "interval == AlarmManager.INTERVAL_HALF_DAY " + isRepeating);
    	}
    	else if(interval == AlarmManager.INTERVAL_HALF_HOUR) {
    		if(isRepeating)
    			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
    		else
    			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
    		Log.i("AlarmManager", "interval == AlarmManager.INTERVAL_HALF_HOUR " + isRepeating);
    	}
    	else if(interval == AlarmManager.INTERVAL_HOUR) {
    		if(isRepeating)
    			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, alarmIntent);
    		else
    			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, alarmIntent);
    		Log.i("AlarmManager", "interval == AlarmManager.INTERVAL_HOUR " + isRepeating);
    	}
    	// Enable {@code SampleBootReceiver} to automatically restart the alarm when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
    
    /**
     * Only UnityWrapper.INTERVAL_AFTER_SECONDS schedules anything here, with intervalValue seconds
     * used as both the first delay and the repeat period. For example, intervalValue 30 fires
     * about 30 s from now and then roughly every 30 s when repeating.
     */
    public void setAlarm(Context context, int h, int m, int s, long interval, int intervalValue, boolean isRepeating) {
    	// For example, 30 becomes 30000 ms.
    	long delayMillis = intervalValue * 1000L;
    	setPendingIntent(context);
    	// Unlike the other overload, this one also stores intervalValue.
    	keepAlarm(context, h, m, s, interval, isRepeating).putInt("intervalValue", intervalValue).commit();
    	
    	setCalendar(h,m,s);
    	if(interval == UnityWrapper.INTERVAL_AFTER_SECONDS) {
    		if(isRepeating)
    			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, delayMillis, alarmIntent);
    		else
    			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, alarmIntent);
    		
    		Log.i("AlarmManager", "interval == AlarmManager.ELAPSED_REALTIME_WAKEUP " + isRepeating);
    	}
    	
    	// Enable {@code SampleBootReceiver} to automatically restart the alarm when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
    
    // Keeps the last alarm's arguments for SampleBootReceiver, which sets it again after a reboot.
    SharedPreferences.Editor keepAlarm(Context context, int h, int m, int s, long interval, boolean isRepeating) {
    	// Leaves the commit to the caller, which adds or removes intervalValue before writing. All
    	// values share one private file, so each call overwrites the previous alarm's arguments.
    	return context.getSharedPreferences("AlarmManager", Context.MODE_PRIVATE).edit()
    			.putInt("h", h).putInt("m", m).putInt("s", s).putLong("interval", interval).putBoolean("isRepeating", isRepeating);
    }
    
    /**
     * Reassigns both fields on every call and also returns the AlarmManager.
     */
    public AlarmManager setPendingIntent(Context context) {
    	
        alarmMgr = (AlarmManager)  context.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent(context, SampleAlarmReceiver.class);
        intent.putExtra("extra1", "Hello... ! Alarm is Received");
        
        // Request code 0 and an equal intent make every call match the same alarm, so a new
        // setAlarm replaces the previous one and cancelAlarm can find it.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
      
    	return alarmMgr;
    }
    
    public Calendar setCalendar(int h, int m, int s) {
    	// Today at the given time of day.
        Calendar calendar = Calendar.getInstance();
        // Seeding from the current instant makes the date and time zone come from now. MILLISECOND
        // keeps its current value, so the trigger is not on an exact second boundary.
        calendar.setTimeInMillis(System.currentTimeMillis());
        // HOUR_OF_DAY takes 0 to 23; because the calendar is lenient by default, out-of-range
        // values roll into the next field.
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        calendar.set(Calendar.SECOND, s);
        
        Log.i("AlarmManager", "Alarm Set: " + h + " " + m);
        return calendar;
    }
    
    public void cancelAlarm(Context context) {
        // Rebuilds the same PendingIntent, so an alarm set before the game restarted is cancelled too.
       	setPendingIntent(context);
       	// setPendingIntent has just assigned alarmMgr from getSystemService, so this check only
       	// covers that call returning null.
       	if (alarmMgr!= null)
            alarmMgr.cancel(alarmIntent);
       
        // Disable {@code SampleBootReceiver} so that it doesn't automatically restart the
        // alarm when the device is rebooted.
        ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
       
    }
    
    //=========UNITY CALLBACK SUPPORT=========
    
    public Activity getActivity() 
    {
    	// Returns only the activity set through SetActivityContext, with no fallback to
    	// UnityPlayer.currentActivity as UnityWrapper.getActivity has.
    	return mActivity;
    }

    public void SavePreferences(String key,int val) {
        // Writes to the activity's own preferences file, which is separate from the "AlarmManager"
        // file that keepAlarm writes.
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public void SavePreferences(String key,String val) {
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, val);
            editor.commit();
    }

    /**
     * Returns defaultVal when the key is absent.
     */
    public int GetPrefences(String name,int defaultVal) {
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        return  sharedPref.getInt(name,defaultVal);
    }

    public  String GetPrefences(String name,String defaultVal) {
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        return  sharedPref.getString(name,defaultVal);
    }
      
    public boolean isUnityActivity() {
    	Activity activity = UnityWrapper.instance().getActivity();
    	// Both references must be the same object; a null wrapper activity gives false.
    	return (activity != null && activity == UnityPlayer.currentActivity);
    }
    
    void UnitySendMessage(String str, String strMethodName, String strData)
    {
        // Delivers strData to the method strMethodName on the Unity object named str.
        UnityPlayer.UnitySendMessage(str, strMethodName, strData);
    }
}
