/*
 * Stand-in for the push service's entry point (Urban Airship), which no registry serves: takeOff
 * keeps the application and its options for the push manager; no device registers anywhere.
 */
package com.urbanairship;

import android.app.Application;
import android.util.Log;

public class UAirship {
	private static UAirship shared;

	private final Application application;
	private final AirshipConfigOptions options;

	private UAirship(Application application, AirshipConfigOptions options) {
		this.application = application;
		this.options = options;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship(application, options);
		Log.i("UAirship", String.format("Take off for %s with sender %s", application.getPackageName(), options.gcmSender));
	}

	/** The airship that took off last, or null before takeOff. */
	public static UAirship shared() {
		return shared;
	}

	public AirshipConfigOptions getAirshipConfigOptions() {
		return options;
	}

	public Application getApplicationContext() {
		return application;
	}
}
