/*
 * Stand-in for the analytics library (Google Analytics for Android v2), which no registry serves:
 * hits queue in the tracker and dispatch moves them to the sent list and the log; nothing leaves
 * the device.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	private Context context;
	private final List<String> sent = new ArrayList<String>();

	public static EasyTracker getInstance() {
		return instance;
	}

	/** The tracker needs a context first, as the library does. */
	public static Tracker getTracker() {
		if (instance.context == null) {
			throw new IllegalStateException("setContext must be called before getTracker");
		}
		return tracker;
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	public synchronized void dispatch() {
		for (String hit : tracker.drain()) {
			Log.i("EasyTracker", "Hit sent: " + hit);
			sent.add(hit);
		}
	}

	/**
	 * The library's EasyTracker has no such method; it gives a copy of the hits that dispatch has
	 * moved.
	 */
	public synchronized List<String> getSentHits() {
		return new ArrayList<String>(sent);
	}
}
