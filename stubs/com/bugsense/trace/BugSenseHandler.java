/*
 * Stand-in for the crash reporter (BugSense), which no registry serves: setup installs a handler
 * that logs an uncaught exception with the API key and hands it on to the handler it replaced;
 * nothing is sent.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static Thread.UncaughtExceptionHandler previous;

	public static synchronized void setup(Context context, final String apiKey) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof Reporter) {
			return;
		}
		previous = current;
		Thread.setDefaultUncaughtExceptionHandler(new Reporter(apiKey));
	}

	private static class Reporter implements Thread.UncaughtExceptionHandler {
		private final String apiKey;

		Reporter(String apiKey) {
			this.apiKey = apiKey;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable error) {
			Log.e("BugSense", "Crash reported for " + apiKey, error);
			if (previous != null) {
				previous.uncaughtException(thread, error);
			}
		}
	}
}
