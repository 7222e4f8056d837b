/*
 * Stand-in for the push service's manager (Urban Airship), which no registry serves: enabling push
 * needs a takeOff first and only records that push is on.
 */
package com.urbanairship.push;

import android.util.Log;

import com.urbanairship.UAirship;

public class PushManager {
	private static boolean enabled;

	public static void enablePush() {
		if (UAirship.shared() == null) {
			throw new IllegalStateException("takeOff must be called before enablePush");
		}
		enabled = true;
		Log.i("PushManager", "Push enabled");
	}

	public static boolean isPushEnabled() {
		return enabled;
	}
}
