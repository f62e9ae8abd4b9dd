// Plain stand-in for Unity's player, which a Unity game's own build supplies. It holds only what the
// plug-in calls, so that the plug-in builds and runs its tests and example outside Unity; it is kept
// out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	// Unity would call the method on the named game object; this logs what it would hand over.
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
	}
}
