/*
 * Acts as a singleton bridge that the Unity game calls to schedule notifications. It holds the
 * game's activity and the callback object name, and passes each registerNotification call to its
 * single SampleAlarmReceiver, using that activity as the context.
 */
package com.android.unity.scheduler;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class UnityWrapper {
	
	// Marker interval: the alarm fires after a given number of seconds
	public final static long INTERVAL_AFTER_SECONDS = 800000L;
	
	private static UnityWrapper _instance = null;
	SampleAlarmReceiver alarm;
	/**
	 * Static, and read directly by SampleAlarmReceiver.onReceive as the target object name.
	 */
	public static String unit_send_message;
	Activity mActivity;
 
 	
 	  public static UnityWrapper instance(){
 	    // Creates the instance lazily without synchronization; the first call also creates the
 	    // receiver used for every registration.
 	    if (_instance == null) {
 	      _instance = new UnityWrapper();
 	      _instance.alarm = new SampleAlarmReceiver();
         }
 	    return _instance;
 	  }
 	  
	public void SetActivityContext(Activity activity) {
	    mActivity = activity;
	    // Also sets the receiver's activity, which its preference calls need.
	    alarm.mActivity = activity;
	  }
	  
	  public Activity getActivity(){
		  // Falls back to Unity's current activity and caches it, so a later activity change is
		  // not seen until SetActivityContext is called.
		  if(mActivity == null)
			  mActivity = UnityPlayer.currentActivity;
		return mActivity;
	  }
	  
	  public void SetUnityCallbackListenerName(String name){
		  unit_send_message = name;
	  }
	  
	  public void registerNotification(final int hours, final int minutes, final int seconds, final long interval, final boolean isRepeating) {
		  alarm.setAlarm(getActivity(), hours, minutes, seconds, interval, isRepeating);
	  }
	  
	  public void registerNotification(final int hours, final int minutes, final int seconds, final long interval, final int afterSeconds, final boolean isRepeating) {
		  alarm.setAlarm(getActivity(), hours, minutes, seconds, interval, afterSeconds, isRepeating);
	  }
}
